/*
 * Builds the visible app list in two phases. Everything before withContext runs on the caller's
 * dispatcher: it queries installed applications and keeps each one that has a launch intent, is
 * not this app's own package and is not in the hidden set. It then sorts them with
 * AppLabelComparator. The text, link movement method, size adjustment and animation are then
 * applied on Dispatchers.Main, where views must be touched.
 */
package app.hiddenapps

import android.content.pm.PackageManager
import android.view.animation.AnimationUtils
import com.belvirio.quickphone.MainActivity
import com.belvirio.quickphone.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.LinkTouchMovementMethod

class LoadInstalledAppsTask(private val activity: MainActivity) {

    suspend fun run() {
        val hiddenApps = activity.getHiddenApps()
        val packageManager = activity.pm
        val installedApps = packageManager
            .getInstalledApplications(PackageManager.GET_META_DATA)
        // getLaunchIntentForPackage is queried once per installed package, so the filter's cost
        // grows with the number of installs.
        val nonHiddenApps = installedApps.filter { app ->
            val launchIntent = activity.pm.getLaunchIntentForPackage(app.packageName)
            app.packageName != activity.packageName && launchIntent != null && !hiddenApps.contains(app.packageName)
        }
        val sortedApps = nonHiddenApps.sortedWith(AppLabelComparator(activity, 1))

        withContext(Dispatchers.Main) {
            val appList = MainActivity.buildAppsText(activity, sortedApps, false)
            activity.appsTextView.text = appList
            activity.appsTextView.movementMethod = LinkTouchMovementMethod()
            activity.adjustAppsTextSize()
            activity.appsTextView.startAnimation(
                AnimationUtils.loadAnimation(activity, R.anim.apps_text_view_transition)
            )
        }
    }
}
