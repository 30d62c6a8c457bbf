/*
 * Shows the first-run tips one after another: each dialog's dismiss listener is a new instance
 * carrying the next step, so closing one tip opens the next until the last, whose listener gets
 * the preferences instead.
 */
package app.hiddenapps

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.belvirio.quickphone.MainActivity

/**
 * Chains the first-run tips: [step] names the dialog just dismissed, and each step opens the next
 * tip. The last tip hands the app preferences to [PrefsDismissListener].
 */
internal const val BeforeTips = 0
internal const val TapAppToOpen = 1
internal const val SwipeForSearch = 2

class TutorialDismissListener(
    private val activity: MainActivity,
    private val step: Int,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        when (step) {
            // The dialogs are cancelable and cancelling also dismisses, so tapping outside or
            // pressing back moves the chain on just as closing normally does.
            BeforeTips -> {
                val secondDialog =
                    AlertDialog
                        .Builder(activity)
                        .setMessage("It's simple: Tap an app to open it.\n\nHold an app for more options.")
                        .setCancelable(true)
                        .create()
                // A fresh listener for each dialog carries the step; reusing this one would repeat
                // the current step.
                secondDialog.setOnDismissListener(TutorialDismissListener(activity, TapAppToOpen))
                secondDialog.show()
            }
            TapAppToOpen -> {
                val thirdDialog =
                    AlertDialog
                        .Builder(activity)
                        .setMessage("Swipe up ↑ to search ⌕\n\nSwipe down ↓ to hide.")
                        .setCancelable(true)
                        .create()
                thirdDialog.setOnDismissListener(TutorialDismissListener(activity, SwipeForSearch))
                thirdDialog.show()
            }
            else -> {
                // The preferences are opened here only to hand them to the final listener along
                // with mode 1.
                val prefs = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                val lastDialog =
                    AlertDialog
                        .Builder(activity)
                        .setMessage("Now, you're set up!\n\nA quicker phone awaits.")
                        .setCancelable(true)
                        .create()
                lastDialog.setOnDismissListener(
                    PrefsDismissListener(
                        1,
                        prefs
                    )
                )
                // No tip follows this dialog; anything further is left to the listener set above.
                lastDialog.show()
            }
        }
    }
}
