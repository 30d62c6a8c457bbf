/*
 * Gives clickable text a long-press entry: perform runs the options, long-click and link-click
 * handlers in that order, and each does nothing unless a subclass overrides it.
 */
package app.hiddenapps

import android.text.style.ClickableSpan
import android.view.View

/**
 * A clickable span that also takes a long press. [perform] is the long-press entry
 * (TextLinkGestureListener); each subclass overrides the one handler it needs.
 */
abstract class ActionSpan : ClickableSpan() {
    fun perform(widget: View) {
        showOptions(widget)
        onLongClick(widget)
        onLinkClick(widget)
    }

    open fun showOptions(view: View) {}

    open fun onLongClick(view: View?) {}

    open fun onLinkClick(widget: View) {}
}
