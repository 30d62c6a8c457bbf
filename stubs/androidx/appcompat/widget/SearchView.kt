// Stand-in for appcompat's SearchView, holding the fields and methods SearchTextWatcher mode 1
// uses: the query m0, the text field D, the submit state x(...), flags l0 and e0, views I and K.
package androidx.appcompat.widget

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

class SearchView(context: Context) : LinearLayout(context) {
    @JvmField var m0: CharSequence? = null
    @JvmField val D = EditText(context)
    @JvmField var l0 = false
    @JvmField var e0 = false
    @JvmField val I = View(context)
    @JvmField val K = View(context)
    var submitEnabled = false
        private set

    fun x(hasText: Boolean) {
        submitEnabled = hasText
    }

    /** Close-button and voice-button refreshes: nothing else to update in this stand-in. */
    fun t() {}

    fun w() {}
}
