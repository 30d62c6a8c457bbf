/*
 * A clickable, white, non-underlined text span for one app inside a folder. A tap starts the
 * package's launch intent, doing nothing when there is none; a long press opens a menu handled by
 * DialogChoiceListener with request code 0.
 */
package app.hiddenapps

import android.app.AlertDialog
import android.content.pm.ApplicationInfo
import android.text.TextPaint
import android.view.View
import androidx.core.graphics.toColorInt
import com.belvirio.quickphone.MainActivity

internal class AppItemSpan(
    private val activity: MainActivity,
    private val appInfo: ApplicationInfo,
    private val folderName: String
) : ActionSpan() {
    override fun onClick(widget: View) {
        val intent = activity.pm.getLaunchIntentForPackage(appInfo.packageName)
        if (intent != null) activity.startActivity(intent)
    }

    override fun onLongClick(view: View?) {
        // DialogChoiceListener reads index 0 as remove and index 1 as app info.
        val options = arrayOf("Remove from folder", "App Info")
        AlertDialog.Builder(activity)
            .setItems(options, DialogChoiceListener(activity, folderName, appInfo, 0))
            .show()
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.color = "#FFFFFF".toColorInt()
        ds.isUnderlineText = false
    }
}
