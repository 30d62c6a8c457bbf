package app.hiddenapps

import android.graphics.Color
import android.text.TextPaint
import android.view.View
import com.belvirio.quickphone.MainActivity

/** Tapping the link refreshes the app list; both [mode] values behave the same. */
class ActivityLinkSpan(
    private val activity: MainActivity,
    private val mode: Int,
) : ActionSpan() {
    /**
     * Both click entry points refresh, so either path behaves the same.
     */
    override fun onLinkClick(widget: View) {
        activity.refreshApps()
    }

    override fun onClick(widget: View) {
        activity.refreshApps()
    }

    /**
     * White with no underline, overriding the default link look.
     */
    override fun updateDrawState(paint: TextPaint) {
        paint.color = Color.WHITE
        paint.isUnderlineText = false
    }
}
