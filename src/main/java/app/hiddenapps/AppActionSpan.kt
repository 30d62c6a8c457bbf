/*
 * Turns an app name or folder name in a text list into a clickable span; the integer kind picks
 * what it does. Kind 0 launches an app. Kind 1 launches it and then clears and hides the
 * hidden-app search field. Any other kind opens a folder, or the hidden-app list when the label is
 * "Hidden". showOptions builds a menu whose entries depend on the same kind, and every kind is
 * drawn white with no underline.
 */
package app.hiddenapps

import android.app.AlertDialog
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.text.TextPaint
import android.view.View
import app.launcher.AppMenuClickHandler
import com.belvirio.quickphone.MainActivity

/**
 * For kinds 0 and 1, target must be an ApplicationInfo, and for any other kind an AppListItem; a
 * mismatch throws ClassCastException at the cast.
 */
class AppActionSpan (
    val activity: MainActivity,
    private val target: Any,
    private val kind: Int
) : ActionSpan() {
    /**
     * Fixes kind at 2, so spans built from a list item always take the folder branches.
     */
    constructor(item: AppListItem, activity: MainActivity) : this(activity, item, 2)

    override fun onClick(widget: View) {

        when (kind) {

            0 -> {
                val intent = activity.pm.getLaunchIntentForPackage((target as ApplicationInfo).packageName)

                // getLaunchIntentForPackage gives null for packages with no launchable activity,
                // and then the click does nothing.
                if (intent != null) activity.startActivity(intent)
            }

            1 -> {
                val intent = activity
                    .pm
                    .getLaunchIntentForPackage((target as ApplicationInfo).packageName)

                // The search is reset only after a launch; with a null intent the query and field
                // stay as they were.
                if (intent != null) {
                    activity.startActivity(intent)
                    activity.searchQuery = ""
                    activity.hiddenSearchEditText.setText("")
                    activity.hiddenSearchEditText.visibility = View.GONE
                }
            }

            else -> {
                val item = target as AppListItem
                // "Hidden" names the hidden-app entry, not a real folder, so it is routed apart
                // from showFolder.
                if (item.label == "Hidden") {
                    MainActivity.showHiddenApps(activity)
                } else {
                    activity.showFolder(item.label)
                }
            }
        }
    }

    /**
     * All three branches set the same values, so kind does not change how the span looks.
     */
    override fun updateDrawState(ds: TextPaint) {
        when (kind) {
            0 -> {
                ds.isUnderlineText = false
                ds.color = Color.WHITE
            }

            1 -> {
                ds.isUnderlineText = false
                ds.color = Color.WHITE
            }

            else -> {
                ds.isUnderlineText = false
                ds.color = Color.WHITE
            }
        }
    }

    override fun showOptions(view: View) {
        when (kind) {
            0 -> {
                val listener = CallbackDispatcher(
                    0,
                    activity,
                    target as ApplicationInfo
                )

                // Offers "Unhide" and "More"; the chosen index goes to the CallbackDispatcher
                // built above.
                activity.showAppPickerDialog(
                    activity,
                    arrayOf("Unhide", "More"),
                    listener
                )
            }

            1 -> {
                // Passes this span along with the app, so the handler can reach the span that
                // opened the menu.
                val listener = AppMenuClickHandler(
                    activity,
                    target as ApplicationInfo,
                    this,
                    2
                )

                activity.showAppPickerDialog(
                    activity,
                    arrayOf("Hide", "Rename", "More"),
                    listener
                )
            }

            else -> {
                // folder options
                val item = target as AppListItem
                // The hidden-app entry gets no folder menu, so rename and delete are never offered
                // for it.
                if (item.label == "Hidden") {
                    return
                }

                val options = arrayOf("Rename folder", "Delete folder")

                // The listener is given only the folder label, and it gets index 0 for rename and
                // 1 for delete, in the order of options.
                AlertDialog.Builder(activity)
                    .setItems(
                        options,
                        FolderOptionsListener(activity, item.label)
                    )
                    .show()
            }
        }
    }
}
