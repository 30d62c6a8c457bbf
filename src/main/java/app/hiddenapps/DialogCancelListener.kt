package app.hiddenapps

import android.content.DialogInterface
import android.widget.EditText
import com.belvirio.quickphone.MainActivity

/**
 * Commits the pending label edit when the edit dialog is cancelled (tap outside). [RenameFolder]
 * renames folder [name] to [editText]'s text; [AddFolder] passes [editText]'s text and [name] to
 * addFolder; [RenameApp] gives app [name] [editText]'s text. EditorActionListener uses the same modes.
 */
internal const val RenameFolder = 0
internal const val AddFolder = 1
internal const val RenameApp = 2

class DialogCancelListener(
    private val activity: MainActivity,
    private val name: String,
    private val editText: EditText,
    private val mode: Int,
) : DialogInterface.OnCancelListener {
    /**
     * Three-argument form is the add-folder mode; note editText comes before name here.
     */
    constructor(activity: MainActivity, editText: EditText, name: String) :
        this(activity, name, editText, AddFolder)

    override fun onCancel(dialog: DialogInterface?) {
        when (mode) {
            // The text is read at cancel time, so an untouched field commits the old name
            // unchanged.
            RenameFolder -> activity.renameFolder(name, editText.text.toString())
            // Arguments go as (text, name), the reverse order of the other two modes.
            AddFolder -> activity.addFolder(editText.text.toString(), name)
            else -> activity.renameApp(name, editText.text.toString())
        }
    }
}
