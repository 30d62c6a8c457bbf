/*
 * Listens for keys on the search field so that pressing Delete with nothing left to delete closes
 * the keyboard; every other key goes to normal handling.
 */
package app.hiddenapps

import android.content.Context.INPUT_METHOD_SERVICE
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.belvirio.quickphone.MainActivity

/**
 * Backspace on an empty search field hides the keyboard.
 */
class BackspaceKeyListener(
    private val activity: MainActivity,
) : View.OnKeyListener {
    override fun onKey(
        v: View?,
        keyCode: Int,
        event: KeyEvent?,
    ): Boolean {
        // Only the key-down half of Delete counts, so one press acts once.
        if (event?.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
            val editable = activity.hiddenSearchEditText.text
            if (editable.isNullOrEmpty()) {
                val imm = activity.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(activity.hiddenSearchEditText.windowToken, 0)
                activity.hiddenSearchEditText.clearFocus()
                // Consuming the event stops the empty field from handling it further.
                return true
            }
        }
        return false
    }
}
