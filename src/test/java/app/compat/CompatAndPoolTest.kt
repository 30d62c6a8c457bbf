/*
 * Exercises the object pool, the version and platform compatibility helpers, the graphics wrappers
 * and the item-click listener under Robolectric. Each helper is checked against the platform call
 * it stands for. Several checks pin argument order or casts: registerBackCallback and
 * toNativeCanvas must cast. The fling helpers take source before axis, while ViewConfiguration
 * takes axis before source.
 */
package app.compat

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Canvas
import android.os.Bundle
import android.util.TypedValue
import android.hardware.input.InputManager
import android.view.InputDevice
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import android.widget.TextView
import android.window.OnBackInvokedCallback
import app.graphics.AndroidCanvas
import app.graphics.BrushWrapper
import app.graphics.NativeImage
import app.graphics.toNativeCanvas
import app.hiddenapps.ItemClickListener
import app.pool.ObjectPool
import app.view.ParentGetter
import app.view.PlatformCompat
import app.view.PlatformCompat.applyLineHeight
import app.view.PlatformCompat.maxFlingVelocity
import app.view.PlatformCompat.minFlingVelocity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.InputDeviceBuilder
import parcel.ParcelableKey
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class CompatAndPoolTest {
    @Test
    fun poolsHandOutLastInFirstAndRefuseDuplicatesAndOverflow() {
        // A capacity of 0 is rejected when the pool is built.
        assertThrows(IllegalArgumentException::class.java) { ObjectPool<Any>(0) }
        val pool = ObjectPool<v0.c_2>(2)
        val (first, second, third) = List(3) { v0.c_2() }
        // With capacity 2, releasing three objects keeps only the first two. acquire then returns
        // them last in, first out, and gives null once the pool is empty.
        pool.release(first)
        pool.release(second)
        pool.release(third)
        assertSame(second, pool.acquire())
        assertSame(first, pool.acquire())
        assertNull(pool.acquire())

        // releaseIfAbsent returns true when it stores the object and throws IllegalStateException
        // for one already held. It returns false once the pool is full.
        assertTrue(pool.releaseIfAbsent(first))
        assertThrows(IllegalStateException::class.java) { pool.releaseIfAbsent(first) }
        assertTrue(pool.releaseIfAbsent(second))
        assertFalse(pool.releaseIfAbsent(third))

        // The no-argument pool accepts 256 objects and refuses the 257th.
        val large = ObjectPool<v0.c_2>()
        repeat(256) { assertTrue(large.releaseIfAbsent(v0.c_2())) }
        assertFalse(large.releaseIfAbsent(first))
        assertTrue(large.acquire() is v0.c_2)
    }

    @Test
    fun compatCallsReachTheFramework() {
        val bundle = Bundle()
        val key = ParcelableKey()
        bundle.putParcelable("key", key)
        // The compat getter must return the stored instance itself.
        assertSame(key, getParcelableCompat(bundle, "key"))

        val info = AccessibilityNodeInfo()
        info.uniqueId = "node-1"
        info.isTextSelectable = true
        assertEquals("node-1", getNodeUniqueId(info))
        assertTrue(isTextSelectable(info))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The helper must return the activity's own dispatcher, and registering then unregistering
        // a real OnBackInvokedCallback must pass without error.
        val dispatcher = getBackDispatcher(activity)
        assertSame(activity.onBackInvokedDispatcher, dispatcher)
        val callback = OnBackInvokedCallback { }
        registerBackCallback(dispatcher, callback)
        unregisterBackCallback(dispatcher, callback)
        // A non-callback argument throws ClassCastException, so the helper casts before reaching
        // the platform.
        assertThrows(ClassCastException::class.java) { registerBackCallback(dispatcher, Any()) }

        // Expected outcomes: a lower-case t counts as at least S, S does not count as at least T,
        // and REL never counts.
        assertTrue(isPreviewAtLeast("S", "t"))
        assertFalse(isPreviewAtLeast("T", "S"))
        assertFalse(isPreviewAtLeast("S", "REL"))
        // Both hold under the SDK level these tests run at.
        assertTrue(isSOrLater() && isVanillaIceCreamOrLater())

        val view = TextView(activity)
        // A pixel line height of 40 must give a lineHeight of exactly 40.
        view.applyLineHeight(TypedValue.COMPLEX_UNIT_PX, 40f)
        assertEquals(40, view.lineHeight)
        assertSame(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_IN_DIRECTION, PlatformCompat.scrollInDirectionAction())

        val outer = FrameLayout(activity)
        val inner = FrameLayout(activity)
        outer.addView(inner)
        // ParentGetter returns a view's parent, and null for a view that has none.
        assertSame(outer, ParentGetter.parentGetter(inner))
        assertNull(ParentGetter.parentGetter(outer))
    }

    @Test
    fun brushesCanvasesAndItemClicks() {
        // Wrappers built from equal arguments are equal and hash alike, while different arguments
        // make them unequal.
        assertEquals(BrushWrapper(L.d_2(1)), BrushWrapper(L.d_2(1)))
        assertEquals(BrushWrapper(L.d_2(1)).hashCode(), BrushWrapper(L.d_2(1)).hashCode())
        assertNotEquals(BrushWrapper(L.d_2(1)), BrushWrapper(L.d_2(2)))

        val canvas = Canvas()
        assertSame(canvas, AndroidCanvas(canvas).toNativeCanvas())
        // Any NativeImage other than AndroidCanvas fails the cast.
        assertThrows(ClassCastException::class.java) { object : NativeImage {}.toNativeCanvas() }

        val picked = mutableListOf<Int>()
        // Ref.ObjectRef is Kotlin's box for a captured var. Its element starts null, so the first
        // click runs with no dialog and must still report position 2.
        val dialog = Ref.ObjectRef<AlertDialog>()
        ItemClickListener({ picked += it }, dialog).onItemClick(null, null, 2, 2L)
        dialog.element = AlertDialog.Builder(RuntimeEnvironment.getApplication()).create().apply { show() }
        // With a showing dialog in the box, the click must report 0 and dismiss the dialog.
        ItemClickListener({ picked += it }, dialog).onItemClick(null, null, 0, 0L)
        assertEquals(listOf(2, 0), picked)
        assertFalse(dialog.element.isShowing)
    }

    @Test
    fun flingVelocitiesPassAxisAndSourceInTheFrameworksOrder() {
        val touch = InputDevice.SOURCE_TOUCHSCREEN
        // Device 7 is registered with an X range on the touchscreen, so both platform calls see a
        // supported axis. For an unsupported axis the platform's maximum is Int.MIN_VALUE, which
        // the last assertion rules out.
        val device = InputDeviceBuilder.newBuilder().setId(7).setSources(touch)
            .addMotionRange(MotionEvent.AXIS_X, touch, 0f, 1080f, 0f, 0f, 0f).build()
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.getSystemService(InputManager::class.java)).addInputDevice(device)
        val config = ViewConfiguration.get(context)

        // The helpers take (id, source, axis) and must pass (id, axis, source) to
        // ViewConfiguration.
        assertEquals(config.getScaledMaximumFlingVelocity(7, MotionEvent.AXIS_X, touch), config.maxFlingVelocity(7, touch, MotionEvent.AXIS_X))
        assertEquals(config.getScaledMinimumFlingVelocity(7, MotionEvent.AXIS_X, touch), config.minFlingVelocity(7, touch, MotionEvent.AXIS_X))
        assertNotEquals(Int.MIN_VALUE, config.maxFlingVelocity(7, touch, MotionEvent.AXIS_X))
    }
}
