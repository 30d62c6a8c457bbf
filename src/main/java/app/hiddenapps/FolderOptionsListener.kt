/*
 * Handles the folder options menu: row 0 opens an inline rename dialog that commits the new name
 * on Done or on cancel, and row 1 deletes the folder; other rows do nothing.
 */
package app.hiddenapps

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import com.belvirio.quickphone.MainActivity

/** Click listener for the folder long-press options: 0 = rename, 1 = delete folder. */
class FolderOptionsListener(
    private val activity: MainActivity,
    private val folderName: String,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (which == 0) {
            // Rename.
            val input = EditText(activity)
            input.setText(folderName)
            // Puts the caret at the end of the current name so typing appends to it.
            input.setSelection(folderName.length)
            input.setSingleLine(true)
            input.background = null
            input.requestFocus()
            val editDialog =
                AlertDialog
                    .Builder(activity)
                    .setView(input)
                    .setOnCancelListener(DialogCancelListener(activity, folderName, input, RenameFolder))
                    .create()
            // Set after create because the listener needs the dialog in order to dismiss it.
            input.setOnEditorActionListener(EditorActionListener(activity, folderName, input, editDialog, RenameFolder))
            editDialog.show()
        } else if (which == 1) {
            // Delete the folder.
            val prefs = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
            val all = activity.getFolders().toMutableList()
            all.remove(folderName)
            prefs.edit().putString("Folders", all.joinToString(",")).apply()
            // Deletion takes the name out of the comma-joined Folders list and separately removes
            // its own key; for example, "Work" clears folder_Work.
            prefs.edit().remove("folder_$folderName").apply()
            activity.refreshApps()
        }
    }
}
