/*
 * Pairs a display label with an application entry, which may be absent.
 */
package app.hiddenapps

import android.content.pm.ApplicationInfo

data class AppListItem(
    val applicationInfo: ApplicationInfo?,
    val label: String,
)
