/*
 * Turns detector callbacks into ActionSpan actions, looking up the span under the touch. A long
 * press performs the span and marks the gesture so that the later tap is ignored.
 */
package unnamed

import android.text.Spannable
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.TextView
import app.hiddenapps.ActionSpan

class TextLinkGestureListener(
    var widget: TextView,
    var buffer: Spannable,
    val movementMethod: LinkTouchMovementMethod
) : GestureDetector.SimpleOnGestureListener() {
    /**
     * Returning true keeps the detector tracking, so it can report long presses and taps.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onLongPress(e: MotionEvent) {
        val span: ActionSpan? = LinkTouchMovementMethod.findSpanAt(widget, buffer, e)
        span?.perform(widget)
        movementMethod.longPressed = true
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        if (movementMethod.longPressed) {
            return false
        }
        val link = LinkTouchMovementMethod.findSpanAt(widget, buffer, e)
        link?.onClick(widget)
        // False makes the movement method fall back to LinkMovementMethod.
        return link != null
    }
}
