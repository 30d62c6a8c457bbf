package app.hiddenapps

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.belvirio.quickphone.MainActivity

/**
 * Commits the label edit when the user hits the keyboard's Done/Enter, in the same modes as
 * [DialogCancelListener]: [RenameFolder], [AddFolder] and [RenameApp]. All close [dialog].
 */
class EditorActionListener(
    private val activity: MainActivity,
    private val name: String,
    private val editText: EditText,
    private val dialog: AlertDialog,
    private val mode: Int,
) : TextView.OnEditorActionListener {
    // Four-argument form: the add-folder mode.
    constructor(activity: MainActivity, editText: EditText, name: String, dialog: AlertDialog) :
        this(activity, name, editText, dialog, AddFolder)

    override fun onEditorAction(
        v: TextView?,
        actionId: Int,
        event: KeyEvent?,
    ): Boolean {
        // Accepts IME Done, or an Enter key-down; Enter key-up and other actions fall through.
        val pressed =
            actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
        // False leaves other editor actions to the default handling.
        if (!pressed) return false
        // Any mode other than RenameFolder or AddFolder renames an app.
        when (mode) {
            RenameFolder -> activity.renameFolder(name, editText.text.toString())
            AddFolder -> activity.addFolder(editText.text.toString(), name)
            else -> activity.renameApp(name, editText.text.toString())
        }
        // dismiss() does not fire the cancel listener, so the edit is not committed a second time.
        dialog.dismiss()
        return true
    }
}
