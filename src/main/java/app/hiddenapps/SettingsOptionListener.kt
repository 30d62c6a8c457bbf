package app.hiddenapps

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.inputmethod.InputMethodManager
import androidx.core.content.edit
import com.belvirio.quickphone.MainActivity

/**
 * Settings menu: index 0 toggles auto-show keyboard, and index 1 toggles immersive mode.
 */
class SettingsOptionListener(private val activity: MainActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == 0) {
            val edit = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
            val boolean = edit.getBoolean("AutoShowKeyboard", false)
            // The stored value is flipped, so boolean holds the previous state: false means the
            // option was just turned on.
            edit.edit { putBoolean("AutoShowKeyboard", !boolean) }
            if (!boolean) {
                activity.showSearch()
                AlertDialog.Builder(activity)
                    .setMessage("For super-quick search, keyboard now appears upon every unlock.")
                    .setCancelable(true)
                    .create()
                    .show()
            } else {
                val view = activity.hiddenSearchEditText
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        } else if (which == 1) {
            val edit2 = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
            // Immersive mode defaults to on, so the first toggle turns it off.
            val boolean2 = edit2.getBoolean("ImmersiveModeEnabled", true)
            val z2 = !boolean2
            edit2.edit { putBoolean("ImmersiveModeEnabled", z2) }
            // The preference is written first so applyImmersiveMode and refreshApps see the new
            // value.
            activity.applyImmersiveMode()
            activity.refreshApps()
        }
    }
}
