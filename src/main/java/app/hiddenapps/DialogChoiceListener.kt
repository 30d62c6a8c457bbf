/*
 * Turns taps in AlertDialog item lists into folder actions stored in the AppPrefs shared
 * preferences. Code 0 either rewrites the folder's comma-separated package list without the app
 * and redraws the folder, or opens the system details screen for the app. Code 1 either opens a
 * text dialog for a new folder, handing the package to its cancel and editor-action listeners, or
 * shows the existing folders in a new dialog. That dialog's listener is a code 2 instance sharing
 * the same list, which adds the app to the picked folder and refreshes the app list.
 */
package app.hiddenapps

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.provider.Settings
import android.view.WindowManager
import android.widget.EditText
import androidx.core.net.toUri
import com.belvirio.quickphone.MainActivity

/**
 * Handles three menus chosen by requestCode. 0 is an app's long-press menu, 1 is a folder menu,
 * and 2 picks a folder from a list. name is the folder for request code 0 and the app's package
 * for codes 1 and 2.
 */
class DialogChoiceListener : DialogInterface.OnClickListener {
    /**
     * Holds the ApplicationInfo for code 0 and the folder names for code 2; code 1 never reads it,
     * and the cast fails if the stored object does not match the code.
     */
    private val obj: Any?
    private val requestCode: Int
    private val activity: MainActivity
    private val name: String

    /**
     * Always builds a code 2 listener; folderNames must be the same list shown in the dialog so
     * each index maps to its name.
     */
    constructor(folderNames: ArrayList<String>, activity: MainActivity, name: String) {
        this.activity = activity
        this.name = name
        this.requestCode = 2
        this.obj = folderNames
    }

    constructor(activity: MainActivity, name: String, appInfo: Any?, requestCode: Int) {
        this.requestCode = requestCode
        this.activity = activity
        this.name = name
        this.obj = appInfo
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (this.requestCode) {
            0 -> {
                val appInfo = this.obj as ApplicationInfo
                if (which == 0) {
                    val packageName = appInfo.packageName
                    val prefs = this.activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                    val key = "folder_${this.name}"
                    val currentString = prefs.getString(key, "") ?: ""
                    // For example a, b,,c becomes [a, b, c]; a missing key gives an empty list, so
                    // the write stores an empty string.
                    val appList = currentString
                        .split(",")
                        .map { it.trim() }
                        .filter { it.isNotEmpty() }
                        .toMutableList()
                    // Removes only the first match; an absent package leaves the list unchanged,
                    // but it is still written back.
                    appList.remove(packageName)
                    prefs.edit().putString(key, appList.joinToString(",")).apply()
                    this.activity.showFolder(this.name)
                } else if (which == 1) {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = "package:${appInfo.packageName}".toUri()
                    intent.data = uri
                    this.activity.startActivity(intent)
                }
            }

            1 -> {
                if (which == 0) {
                    val editText = EditText(this.activity).apply {
                        hint = "New folder"
                        isSingleLine = true
                        background = null
                    }
                    editText.requestFocus()
                    val alertDialogCreate = AlertDialog.Builder(this.activity)
                        .setView(editText)
                        .setOnCancelListener(DialogCancelListener(this.activity, editText, this.name))
                        .create()
                    editText.setOnEditorActionListener(
                        EditorActionListener(
                            this.activity,
                            editText,
                            this.name,
                            alertDialogCreate
                        )
                    )
                    alertDialogCreate.show()
                    // Set after show(); the safe call skips it when the dialog has no window.
                    alertDialogCreate.window?.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    )
                } else {
                    val folderNames = this.activity.getFolders()
                    AlertDialog.Builder(this.activity).setItems(
                        folderNames.toTypedArray<CharSequence>(),
                        DialogChoiceListener(
                            folderNames,
                            this.activity,
                            this.name
                        )
                    ).setCancelable(true).show()
                }
            }

            else -> {
                val folderNames = this.obj as ArrayList<String>
                // An index equal to the list size is ignored; every other index names a folder.
                if (which != folderNames.size) {
                    this.activity.addAppToFolder(folderNames[which], this.name)
                    this.activity.refreshApps()
                }
            }
        }
    }
}
