package app.hiddenapps

import android.content.Context.INPUT_METHOD_SERVICE
import android.view.inputmethod.InputMethodManager
import com.belvirio.quickphone.MainActivity

/**
 * Deferred soft-keyboard requests for the search field.
 * [DeferredRetry] forces the keyboard up and checks again 150 ms later; any other [mode] only
 * asks for it when the field isn't already active.
 */
internal const val DeferredRetry = 0

class SearchFocusRunnable(
    private val activity: MainActivity,
    private val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            DeferredRetry -> {
                val imm = activity.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(activity.hiddenSearchEditText, InputMethodManager.SHOW_FORCED)
                // The follow-up check runs 150 ms later on the field's own queue; if the field
                // still isn't the active input target, the forced request is repeated once.
                activity.hiddenSearchEditText.postDelayed({
                    if (!imm.isActive(activity.hiddenSearchEditText)) {
                        imm.showSoftInput(activity.hiddenSearchEditText, InputMethodManager.SHOW_FORCED)
                    }
                }, 150L)
            }
            else -> {
                val imm = activity.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                // Only an implicit request, and none at all when the field is already active.
                if (!imm.isActive(activity.hiddenSearchEditText)) {
                    imm.showSoftInput(activity.hiddenSearchEditText, InputMethodManager.SHOW_IMPLICIT)
                }
            }
        }
    }
}
