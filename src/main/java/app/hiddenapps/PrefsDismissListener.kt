/*
 * When mode is 1, casts target to SharedPreferences and sets the welcome flag with an asynchronous
 * apply on dismissal; any other mode ignores the dismissal.
 */
package app.hiddenapps

import android.content.DialogInterface
import android.content.SharedPreferences

/**
 * [mode] 1 records in the [target] prefs that the first-run tips were seen; mode 0 has nothing to do.
 */
class PrefsDismissListener(
    private val mode: Int,
    private val target: Any?,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        if (mode == 1) {
            (target as SharedPreferences).edit().putBoolean("HasSeenWelcomeDialog", true).apply()
        }
    }
}
