/*
 * Routes touches on a TextView's text to ActionSpans and to swipe actions. A GestureDetector is
 * built on the first event and wraps a TextLinkGestureListener; that listener runs span taps and
 * long presses. When a finger lifts, a vertical move past the threshold either hides the keyboard
 * (downward) or opens search (upward). The longPressed flag is shared with the listener: it is
 * cleared on down, set by a long press, and makes the next release be swallowed. Events that
 * neither the detector nor the flag consumes go to LinkMovementMethod.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.text.Layout
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.TextView
import android.view.inputmethod.InputMethodManager
import app.hiddenapps.ActionSpan
import com.belvirio.quickphone.MainActivity
import kotlin.math.abs

class LinkTouchMovementMethod : LinkMovementMethod() {
    var gestureDetector: GestureDetector? = null
    var longPressed = false
    private var gestureListener: TextLinkGestureListener? = null

    var downY = 0f
    /**
     * Compared with raw y distance in pixels. For example, a down at y=300 and an up at y=180 give
     * -120, which is past 100 and counts as an upward swipe.
     */
    val swipeThreshold = 100

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        if (gestureDetector == null) {
            gestureListener = TextLinkGestureListener(widget, buffer, this)
            gestureDetector = GestureDetector(widget.context, gestureListener!!)
        }
        // The detector is created once; its listener looks for spans in this event's widget and text.
        gestureListener?.let { it.widget = widget; it.buffer = buffer }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downY = event.y
                longPressed = false
            }
            MotionEvent.ACTION_UP -> {
                val deltaY = event.y - downY
                // A long press wins over a swipe, so dragging after a long press never triggers
                // keyboard or search actions.
                if (!longPressed && abs(deltaY) > swipeThreshold) {
                    if (deltaY > 0) {
                        // Swipe down hides the soft keyboard
                        val imm = widget.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        // Without a focused view, the window token is null.
                        imm.hideSoftInputFromWindow((widget.context as Activity).currentFocus?.windowToken, 0)
                    } else {
                        (widget.context as? MainActivity)?.showSearch()
                    }
                    return true
                }
                // The long press already ran the span's action, so this release only resets the
                // flag and is consumed.
                if (longPressed) {
                    longPressed = false
                    return true
                }
            }
        }
        // Fall back to link handling only when the gesture detector did not consume the event
        val detector = gestureDetector
        if ((detector == null || !detector.onTouchEvent(event)) && !longPressed) {
            return super.onTouchEvent(widget, buffer, event)
        }
        return true
    }

    companion object {
        @JvmStatic
        fun findSpanAt(widget: TextView, buffer: Spannable, event: MotionEvent): ActionSpan? {
            // Converts the touch into layout coordinates by removing padding and adding scroll.
            val x = (event.x - widget.totalPaddingLeft + widget.scrollX).toInt()
            val y = (event.y - widget.totalPaddingTop + widget.scrollY).toInt()

            val layout: Layout = widget.layout
            val line = layout.getLineForVertical(y)
            val offset = layout.getOffsetForHorizontal(line, x.toFloat())

            // A zero-width range returns spans covering that offset; the first is used if several
            // overlap.
            val links = buffer.getSpans(offset, offset, ActionSpan::class.java)
            return if (links.isEmpty()) null else links.first()
        }
    }
}
