package app.hiddenapps

import com.belvirio.quickphone.MainActivity

class RefreshAppsTask(private val activity: MainActivity) {

    /**
     * No dispatcher switch here, so loadInstalledApps runs in the caller's coroutine context.
     */
    suspend fun run() {
        MainActivity.loadInstalledApps(activity)
    }
}
