/*
 * Applies a choice from the settings menu. Item 0 toggles the AutoShowKeyboard preference, then
 * either shows the search with a notice or hides the keyboard. Item 1 toggles
 * ImmersiveModeEnabled, then reapplies immersive mode and refreshes the apps. Other indices do
 * nothing.
 */
package app.hiddenapps

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.inputmethod.InputMethodManager
import androidx.core.content.edit
import com.belvirio.quickphone.MainActivity

class SettingsOptionListener(private val activity: MainActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == 0) {
            val prefs = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
            val wasOn = prefs.getBoolean("AutoShowKeyboard", false)
            // The stored value is flipped, so wasOn holds the previous state: false means the
            // option was just turned on.
            prefs.edit { putBoolean("AutoShowKeyboard", !wasOn) }
            if (!wasOn) {
                activity.showSearch()
                AlertDialog.Builder(activity)
                    .setMessage("For super-quick search, keyboard now appears upon every unlock.")
                    .setCancelable(true)
                    .create()
                    .show()
            } else {
                // Hides the keyboard using the window token of the hidden search field.
                val view = activity.hiddenSearchEditText
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        } else if (which == 1) {
            val prefs = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
            // Defaults to true, so with no stored value the first tap turns immersive mode off.
            val wasOn = prefs.getBoolean("ImmersiveModeEnabled", true)
            prefs.edit { putBoolean("ImmersiveModeEnabled", !wasOn) }
            // The preference is written first, so the new value is already stored when
            // applyImmersiveMode and refreshApps run.
            activity.applyImmersiveMode()
            activity.refreshApps()
        }
    }
}
