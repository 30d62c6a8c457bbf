/*
 * Handles focus-search filtering and the launcher's app menus through one function object whose
 * mode decides how its three untyped slots are read. Mode 1 filters focus-search candidates. Mode
 * 2 takes the index chosen in an app's menu, and any other mode takes the index chosen in the
 * options list that mode 2 opens. Settings live in the "AppPrefs" shared preferences.
 */
package app.launcher

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.provider.Settings
import android.view.WindowManager
import android.widget.EditText
import androidx.compose.ui.focus.FocusOwnerImpl
import com.belvirio.quickphone.MainActivity
import focus.FocusNode
import app.hiddenapps.AppActionSpan
import app.hiddenapps.DialogCancelListener
import app.hiddenapps.DialogChoiceListener
import app.hiddenapps.EditorActionListener
import app.hiddenapps.RefreshAppsTask
import app.hiddenapps.RenameApp
import app.hiddenapps.SettingsOptionListener
import kotlinx.coroutines.launch

class AppMenuClickHandler : Function1<Any?, Any> {
    /**
     * Slot contents depend on mode. Mode 1 holds the source node, the focus owner and a predicate.
     * Mode 2 holds the activity, the app info and an AppActionSpan. The mode 3 handler built below
     * holds the app info, the activity and the display name, so the first two slots are swapped
     * between modes 2 and 3.
     */
    val first: Any?
    val second: Any?
    val third: Any?
    val mode: Int

    constructor(source: FocusNode, focusOwner: FocusOwnerImpl, onFound: (FocusNode) -> Boolean) {
        this.mode = 1
        this.first = source
        this.second = focusOwner
        this.third = onFound
    }

    constructor(first: Any?, second: Any?, third: Any?, mode: Int) {
        this.mode = mode
        this.first = first
        this.second = second
        this.third = third
    }

    // Mode 1 filters focus search results, mode 2 handles the app menu, any other mode the app options menu.
    override fun invoke(tag: Any?): Any {
        val mainActivity: MainActivity
        val appInfo: ApplicationInfo

        when (this.mode) {
            1 -> {
                val candidate = tag as FocusNode
                val source = this.first as FocusNode
                val focusOwner = this.second as FocusOwnerImpl
                @Suppress("UNCHECKED_CAST")
                val function = this.third as (FocusNode) -> Boolean
                // The search source is never its own result, and reaching the root node throws.
                // Every other candidate is decided by the given predicate, whose Boolean is
                // returned.
                return when {
                    candidate == source -> false
                    candidate == focusOwner.rootFocusNode ->
                        throw IllegalStateException("Focus search landed at the root.")
                    else -> function.invoke(candidate)
                }
            }
            2 -> {
                val which = (tag as Number).toInt()
                mainActivity = this.first as MainActivity
                appInfo = this.second as ApplicationInfo
                when (which) {
                    // Index 1 renames the app. The field starts with any saved name and the cursor
                    // at its end, and it shows the app's label as a hint when empty.
                    1 -> {
                        val packageName = appInfo.packageName
                        val prefs = mainActivity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                        val existingName = prefs.getString("rename_$packageName", null)
                        // getApplicationInfo throws NameNotFoundException if the package is no
                        // longer installed.
                        val defaultName = mainActivity.pm.getApplicationLabel(
                            mainActivity.pm.getApplicationInfo(packageName, 0)
                        ).toString()
                        val inputField = EditText(mainActivity).apply {
                            setText(existingName)
                            hint = defaultName
                            setSelection(existingName?.length ?: 0)
                            isSingleLine = true
                            background = null
                            requestFocus()
                        }
                        val alertDialog = AlertDialog.Builder(mainActivity)
                            .setView(inputField)
                            .setOnCancelListener(DialogCancelListener(mainActivity, packageName, inputField, RenameApp))
                            .create()
                        // Cancelling the dialog and the keyboard action each hand the field, the
                        // package and RenameApp to their own listener.
                        inputField.setOnEditorActionListener(
                            EditorActionListener(mainActivity, packageName, inputField, alertDialog, RenameApp)
                        )
                        alertDialog.show()
                        // Keeps the keyboard shown while the dialog is up.
                        alertDialog.window?.setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        )
                    }
                    // Index 0 hides the app by appending its package to the comma-separated
                    // HiddenApps list: a blank list becomes "com.a", then "com.a" becomes
                    // "com.a,com.b". A package that is already listed is appended again.
                    0 -> {
                        val pkg = appInfo.packageName
                        val appPrefs = mainActivity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                        val hiddenApps = appPrefs.getString("HiddenApps", "") ?: ""
                        val updatedHidden = if (hiddenApps.isBlank()) pkg else "$hiddenApps,$pkg"
                        appPrefs.edit().putString("HiddenApps", updatedHidden).apply()
                        // apply() updates the in-memory preferences at once, so the refresh
                        // launched here already reads the new list.
                        val refreshTask = RefreshAppsTask(mainActivity)
                        mainActivity.coroutineScope.launch { refreshTask.run() }
                        val now = System.currentTimeMillis()
                        val last = appPrefs.getLong("lastHiddenTime", 0L)
                        // The notice shows at most once per 10000 ms. lastHiddenTime starts at 0,
                        // so the first hide always shows it, and the time is saved only when the
                        // notice appears.
                        if (now - last >= 10000) {
                            val pm = mainActivity.pm
                            val displayName = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
                            AlertDialog.Builder(mainActivity)
                                .setMessage("$displayName was moved to Hidden")
                                .setCancelable(true)
                                .show()
                            appPrefs.edit().putLong("lastHiddenTime", now).apply()
                        }
                    }
                    // Index 2 lists three options whose positions 0, 1 and 2 reach the matching
                    // cases of the mode 3 handler, which is built from this app info and the
                    // span's activity, with the display name as its third slot.
                    2 -> {
                        val packageManager = mainActivity.pm
                        val displayName = packageManager.getApplicationLabel(appInfo).toString()
                        val options = arrayOf(
                            "App Info: $displayName",
                            "Add to folder",
                            "Quickphone Settings"
                        )
                        // In mode 2 the third slot must be an AppActionSpan, or this cast throws.
                        val previewSpan = this.third as AppActionSpan
                        MainActivity.showAppPickerDialog(
                            previewSpan.activity,
                            previewSpan.activity,
                            options,
                            AppMenuClickHandler(appInfo, previewSpan.activity, displayName, 3)
                        )
                    }
                }
                return Unit
            }
            else -> {
                val which = (tag as Number).toInt()
                appInfo = this.first as ApplicationInfo
                mainActivity = this.second as MainActivity
                when (which) {
                    0 -> {
                        // Index 0 opens the system app-details screen for this package.
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        intent.data = Uri.parse("package:${appInfo.packageName}")
                        mainActivity.startActivity(intent)
                        return Unit
                    }
                    1 -> {
                        val pkg = appInfo.packageName
                        // The existing-folder choice is offered only when a folder exists, so the
                        // picked index is 0 for a new folder and 1 for an existing one. The third
                        // slot, the display name, goes to the listener.
                        val options: MutableList<String?> = arrayListOf("Add to new folder")
                        if (mainActivity.getFolders().isNotEmpty()) {
                            options.add("Add to existing folder")
                        }
                        AlertDialog.Builder(mainActivity)
                            .setItems(
                                options.toTypedArray<CharSequence?>(),
                                DialogChoiceListener(mainActivity, pkg, this.third, 1)
                            )
                            .show()
                        return Unit
                    }
                    2 -> {
                        val prefs = mainActivity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                        // The labels reflect the current settings. Immersive mode defaults to on,
                        // which is shown as the status bar being off.
                        val autoKeyboard = prefs.getBoolean("AutoShowKeyboard", false)
                        val immersive = prefs.getBoolean("ImmersiveModeEnabled", true)
                        val settingsMenu = arrayOf<CharSequence?>(
                            if (autoKeyboard) "Quick search (On)" else "Quick search (Off)",
                            if (immersive) "Status bar (Off)" else "Status bar (On)"
                        )
                        AlertDialog.Builder(mainActivity)
                            .setItems(settingsMenu, SettingsOptionListener(mainActivity))
                            .show()
                    }
                }
                return Unit
            }
        }
    }
}
