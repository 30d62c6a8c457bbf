/*
 * On every click, starts PayActivity from the given MainActivity; the click does the same whatever
 * the mode.
 */
package dialogs

import android.content.Intent
import android.view.View
import com.belvirio.quickphone.MainActivity
import com.belvirio.quickphone.PayActivity

/** "Remove ads" in the options dialog: opens the subscription screen. */
class OptionClickListener(
    private val mode: Int,
    private val activity: MainActivity,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.startActivity(Intent(activity, PayActivity::class.java))
    }
}
