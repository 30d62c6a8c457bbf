// Stand-ins for an outside library's menu popups under the names LayoutChangeListener modes 1
// and 2 use: e_2 a cascading popup (infos v, anchor C), d_2 one of its entries holding a window
// in a, B_2 a single popup (window v, anchor A). MenuWindow is the window both hold: M says it is
// modal, c() shows it again.
package l

import android.view.View

class MenuWindow {
    @JvmField var M = false
    var shown = 0
        private set

    fun c() {
        shown++
    }
}

class d_2(@JvmField val a: MenuWindow)

open class Popup {
    var isShowing = true
        private set

    fun a(): Boolean = isShowing

    fun dismiss() {
        isShowing = false
    }
}

class e_2 : Popup() {
    @JvmField val v = ArrayList<Any>()
    @JvmField var C: View? = null
}

class B_2(@JvmField val v: MenuWindow) : Popup() {
    @JvmField var A: View? = null
}
