/*
 * Drives CallbackDispatcher and LayoutChangeListener through their integer modes, and
 * SearchTextWatcher through two search views, judging each mode by observable state. A
 * CallbackDispatcher is built from a mode, an owner and an argument. It is then invoked as a
 * function with one value, which may be null, a throwable or a result. Each test keeps the call
 * order that matters, such as posting frame callbacks before the removing dispatch and idling the
 * main looper afterwards.
 */
package app.hiddenapps

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.widget.FrameLayout
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume

@RunWith(RobolectricTestRunner::class)
class CallbackModesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun componentCallbackAndFrameCallbackModes() {
        val changes = mutableListOf<String>()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val plain = object : b0.P_2() { override fun onConfigurationChanged(newConfig: Configuration) { changes += "P" } }
        val trimming = object : b0.Q_2() { override fun onConfigurationChanged(newConfig: Configuration) { changes += "Q" } }
        // Modes 2 and 3 return objects reporting kind 0 and 1. The configuration change sent to
        // the application afterwards must reach both callbacks, in the order they were passed.
        assertEquals(0, (CallbackDispatcher(2, activity, plain)(null) as b0.O_2).kind)
        assertEquals(1, (CallbackDispatcher(3, activity, trimming)(null) as b0.O_2).kind)
        app.onConfigurationChanged(Configuration())
        assertEquals(listOf("P", "Q"), changes)

        val waiting = b0.U_2()
        val frame = object : b0.V_2() { override fun doFrame(frameTimeNanos: Long) { changes += "frame" } }
        waiting.s += frame
        // Mode 4 must take the frame callback back out of the list it was added to.
        CallbackDispatcher(4, waiting, frame)(null)
        assertTrue(waiting.s.isEmpty())

        val choreographer = Choreographer.getInstance()
        choreographer.postFrameCallback(frame)
        choreographer.postFrameCallback { changes += "other frame" }
        // Mode 5 runs after both callbacks are posted. Idling then shows that only the other
        // callback ran, so frame was removed from the choreographer.
        CallbackDispatcher(5, b0.W_2(choreographer), frame)(null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(listOf("P", "Q", "other frame"), changes)
    }

    /**
     * The default argument gives each call a fresh, unset future; passing doneFuture instead
     * reuses one already completed.
     */
    private fun completer(future: t0.g_2 = t0.g_2()) = t0.h_2().apply { a = "tag"; b = t0.SafeFuture(future); c = "cancel" }

    @Test
    fun futureModeCancelsFailsOrCompletesOnlyAnUnsetFuture() {
        val cancelled = completer()
        val cancelledFuture = cancelled.b!!.p
        // A CancellationException must cancel the future, clear a, b and c, and set d. That is why
        // the future is read through b beforehand.
        CallbackDispatcher(6, cancelled, null)(CancellationException())
        assertSame(t0.g_2.Cancelled, cancelledFuture.value)
        assertTrue(cancelled.d && cancelled.a == null && cancelled.b == null && cancelled.c == null)

        val failed = completer()
        val error = IllegalStateException("boom")
        val failedFuture = failed.b!!.p
        // Any other throwable must become a Failure carrying that same exception.
        CallbackDispatcher(6, failed, null)(error)
        assertSame(error, (failedFuture.value as t0.g_2.Failure).exception)

        val done = completer()
        val doneFuture = done.b!!.p
        // With a null throwable, the deferred's result completes the future, and a null result
        // maps to t0.g_2.u.
        CallbackDispatcher(6, done, CompletableDeferred("result"))(null)
        assertEquals("result", doneFuture.value)
        val empty = completer()
        val emptyFuture = empty.b!!.p
        CallbackDispatcher(6, empty, CompletableDeferred<String?>().apply { complete(null) })(null)
        assertSame(t0.g_2.u, emptyFuture.value)

        val alreadySet = completer(doneFuture)
        // An already completed future keeps its first value, yet the completer still ends with d
        // set and keeps its tag.
        CallbackDispatcher(6, alreadySet, CompletableDeferred("other"))(null)
        assertEquals("result", doneFuture.value)
        assertTrue(alreadySet.d && alreadySet.a == "tag")
    }

    @Test
    fun typefaceCacheWaiterAndShutdownModes() {
        val request = k0.m_2("serif", Typeface.BOLD)
        // Mode 7 must load the same typeface the platform creates for serif bold.
        val loaded = CallbackDispatcher(7, k0.d_2(Y2.b_2(k0.l_2(), Any())), request)(null) as k0.n_2
        assertEquals(Typeface.create("serif", Typeface.BOLD), loaded.a)
        val store = V0.p_2()
        val cache = Y2.b_2(x3.e_2(), store)
        // Mode 8 stores the loaded result under its request, and a result built with p false
        // removes that entry again.
        CallbackDispatcher(8, cache, request)(loaded)
        assertSame(loaded, store.entries[request])
        CallbackDispatcher(8, cache, request)(k0.n_2(loaded.a, p = false))
        assertTrue(store.entries.isEmpty())

        val clock = v.g_2()
        val first = v.f_2()
        val second = v.f_2()
        clock.r += listOf(first, second)
        clock.t.set(5)
        // The counter set to 5 must survive handling the first of two entries and drop to 0 only
        // after the second.
        CallbackDispatcher(9, clock, first)(null)
        assertEquals(5, clock.t.get())
        CallbackDispatcher(9, clock, second)(null)
        assertEquals(0, clock.t.get())

        val owner = L1.f_2()
        runBlocking {
            // The continuation is added and dispatched through mode 10 before it resumes, and the
            // list must be empty afterwards.
            suspendCancellableCoroutine<Unit> { continuation ->
                owner.r += continuation
                CallbackDispatcher(10, owner, continuation)(null)
                continuation.resume(Unit)
            }
        }
        assertTrue(owner.r.isEmpty())

        val closeCause = IllegalStateException("closed")
        val recomposer = v.s0()
        // The CancellationException is not recorded on closeCause, but the later exception is
        // added to it as suppressed. The owner must end holding closeCause and in the ShutDown
        // state.
        CallbackDispatcher(11, recomposer, closeCause)(CancellationException())
        CallbackDispatcher(11, recomposer, closeCause)(RuntimeException("late"))
        assertEquals(listOf("late"), closeCause.suppressed.map { it.message })
        assertSame(closeCause, recomposer.d)
        assertEquals(v.m0_2.ShutDown, recomposer.r.value)

        val seen = mutableListOf<Any?>()
        // Mode 12 always calls the first function with the value, then calls the observer only
        // when one is given.
        CallbackDispatcher(12, v.q_2 { seen += "first $it" }, t.z_2 { seen += "observer $it" })(1)
        CallbackDispatcher(12, v.q_2 { seen += "first $it" }, null)(2)
        assertEquals(listOf("first 1", "observer 1", "first 2"), seen)
    }

    @Test
    fun layoutModesUpdateOrDismissPopupsByTheirAnchor() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val anchor = View(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(anchor, 100, 100) })
        shadowOf(Looper.getMainLooper()).idle()
        val hidden = View(activity)

        val window = l.MenuWindow()
        // Mode 1 shows the window only once M is true, for a single counted show. After the anchor
        // is swapped for a view never attached, the next layout must leave a() false.
        val cascading = l.e_2().apply { v += l.d_2(window); C = anchor }
        LayoutChangeListener(1, cascading).onGlobalLayout()
        window.M = true
        LayoutChangeListener(1, cascading).onGlobalLayout()
        assertEquals(1, window.shown)
        window.M = false
        cascading.C = hidden
        LayoutChangeListener(1, cascading).onGlobalLayout()
        assertFalse(cascading.a())

        val single = l.B_2(window).apply { A = anchor }
        // Mode 2 shows the window again for an attached anchor and must close it once A is null.
        LayoutChangeListener(2, single).onGlobalLayout()
        assertEquals(2, window.shown)
        single.A = null
        LayoutChangeListener(2, single).onGlobalLayout()
        assertFalse(single.a())

        val popup = m.N_2(anchor)
        val spinner = m.Q_2(activity, popup)
        // Mode 3 must show the popup with the spinner's text direction and alignment, in that
        // order.
        LayoutChangeListener(3, spinner).onGlobalLayout()
        assertEquals(spinner.textDirection to spinner.textAlignment, popup.shownWith)
        // Mode 4 measures the popup once while its anchor is attached, and not at all for an
        // anchor never attached.
        LayoutChangeListener(4, popup).onGlobalLayout()
        assertEquals(1, popup.measured)
        assertTrue(popup.a())
        m.N_2(hidden).also { LayoutChangeListener(4, it).onGlobalLayout() }.also { assertEquals(0, it.measured) }
    }

    @Test
    fun searchViewWatchersShowTheirButtonsByText() {
        val appcompat = androidx.appcompat.widget.SearchView(app).apply { l0 = true }
        appcompat.D.setText("abc")
        SearchTextWatcher(appcompat, 1).onTextChanged("abc", 0, 0, 3)
        assertEquals("abc", appcompat.m0.toString())
        assertTrue(appcompat.submitEnabled)
        assertEquals(View.GONE, appcompat.K.visibility)
        appcompat.D.setText("")
        SearchTextWatcher(appcompat, 1).onTextChanged("", 0, 3, 0)
        assertFalse(appcompat.submitEnabled)
        assertEquals(View.GONE, appcompat.I.visibility)
        assertEquals(View.VISIBLE, appcompat.K.visibility)

        val material = com.google.android.material.search.SearchView(app)
        // Mode 2 must show y while the query has text and hide it when the text is empty.
        SearchTextWatcher(material, 2).onTextChanged("q", 0, 0, 1)
        assertEquals(View.VISIBLE, material.y.visibility)
        SearchTextWatcher(material, 2).onTextChanged("", 0, 1, 0)
        assertEquals(View.GONE, material.y.visibility)
    }
}
