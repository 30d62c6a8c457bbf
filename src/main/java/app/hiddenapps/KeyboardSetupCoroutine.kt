/*
 * Loads the installed apps, then reads the AutoShowKeyboard preference, which is off when unset.
 * When it is on, the search is shown; otherwise the soft keyboard is hidden from the hidden search
 * field's window.
 */
package app.hiddenapps

import android.content.Context
import android.view.inputmethod.InputMethodManager
import com.belvirio.quickphone.MainActivity

internal suspend fun KeyboardSetupCoroutine(activity: MainActivity) {
    MainActivity.loadInstalledApps(activity)
    val prefs = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    val autoShowKeyboard = prefs.getBoolean("AutoShowKeyboard", false)

    if (autoShowKeyboard) {
        activity.showSearch()
    } else {
        val view = activity.hiddenSearchEditText
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
