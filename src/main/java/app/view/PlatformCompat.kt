/*
 * Wraps Android framework members as @JvmStatic functions so that Java callers reach each one
 * through a single static method. Every wrapper forwards straight to the framework and adds no
 * version check of its own, so any API-level guard has to happen at the call site.
 */
package app.view

import android.graphics.Rect
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import android.window.BackEvent

object PlatformCompat {
    @JvmStatic
    fun scrollInDirectionAction(): AccessibilityNodeInfo.AccessibilityAction =
        AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_IN_DIRECTION

    /**
     * Reads the velocity for the axis given by index from the tracker's last
     * computeCurrentVelocity result.
     */
    @JvmStatic
    fun VelocityTracker.axisVelocity(index: Int): Float = getAxisVelocity(index)

    /**
     * Writes the bounds into the passed Rect rather than returning them.
     */
    @JvmStatic
    fun AccessibilityNodeInfo.readBoundsInWindow(bounds: Rect) = getBoundsInWindow(bounds)

    @JvmStatic
    fun AccessibilityNodeInfo.containerTitle(): CharSequence? = containerTitle

    /**
     * devId, src and axis go to the framework in its order: device, axis, source.
     */
    @JvmStatic
    fun ViewConfiguration.maxFlingVelocity(
        devId: Int,
        src: Int,
        axis: Int
    ): Int = getScaledMaximumFlingVelocity(devId, axis, src)

    @JvmStatic
    fun ViewConfiguration.minFlingVelocity(
        devId: Int,
        src: Int,
        axis: Int
    ): Int = getScaledMinimumFlingVelocity(devId, axis, src)

    @JvmStatic
    fun AccessibilityNodeInfo.isDataSensitive(): Boolean =
        isAccessibilityDataSensitive

    @JvmStatic
    fun BackEvent.progress(): Float = progress

    /**
     * unit is a TypedValue complex unit, such as COMPLEX_UNIT_SP, that is applied to lineHeight.
     */
    @JvmStatic
    fun TextView.applyLineHeight(unit: Int, lineHeight: Float) = setLineHeight(unit, lineHeight)

    @JvmStatic
    fun BackEvent.swipeEdge(): Int = swipeEdge

    @JvmStatic
    fun BackEvent.touchX(): Float = touchX

    @JvmStatic
    fun BackEvent.touchY(): Float = touchY
}
