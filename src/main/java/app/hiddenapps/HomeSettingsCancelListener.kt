/*
 * When the dialog is cancelled, opens the system home-app settings screen, dismisses the dialog
 * and resets the activity's homeDialogShown flag to false.
 */
package app.hiddenapps

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import com.belvirio.quickphone.MainActivity

class HomeSettingsCancelListener(private val activity: MainActivity) :
    DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        activity.startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
        dialog.dismiss()
        activity.homeDialogShown = false
    }
}
