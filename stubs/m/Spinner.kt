// Stand-ins for an outside library's spinner under the names LayoutChangeListener modes 3 and 4
// use: Q_2 the spinner view, N_2 its drop-down popup (anchor U, visible rect S).
package m

import android.content.Context
import android.graphics.Rect
import android.view.View

class N_2(@JvmField val U: View) {
    @JvmField val S = Rect()
    var isShowing = false
        private set
    var shownWith: Pair<Int, Int>? = null
        private set
    var measured = 0
        private set

    fun a(): Boolean = isShowing

    /** Shows the popup with the spinner's text direction and alignment. */
    fun l(textDirection: Int, textAlignment: Int) {
        shownWith = textDirection to textAlignment
        c()
    }

    /** Measures the content width. */
    fun s() {
        measured++
    }

    fun c() {
        isShowing = true
    }

    fun dismiss() {
        isShowing = false
    }
}

class Q_2(context: Context, @JvmField val t: N_2) : View(context) {
    val internalPopup: N_2 get() = t
}
