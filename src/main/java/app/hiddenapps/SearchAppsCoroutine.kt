/*
 * Searches installed apps by label and acts on how many match. One match is launched at once and
 * the search is cleared. No match clears the state and reruns onResume. Several matches are shown
 * as linked text. Filtering runs on the caller's dispatcher, while every UI change is switched to
 * Main.
 */
package app.hiddenapps

import android.content.pm.PackageManager
import android.view.View
import com.belvirio.quickphone.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.LinkTouchMovementMethod

suspend fun MainActivity.searchApps(query: String) {
    val hiddenApps = getHiddenApps()
    val pm = this.pm

    // launchable apps other than this one that are not hidden
    val sortedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
        .filter {
            val launchIntent = pm.getLaunchIntentForPackage(it.packageName)
            // Drops this app's own package, apps with no launch intent, and every package in the
            // hidden set.
            it.packageName != packageName && launchIntent != null && hiddenApps.contains(it.packageName) == false
        }
        .sortedWith(AppLabelComparator(this, 0))

    val matchedApps = sortedApps.filter {
        // A match means the query occurs anywhere in the label, ignoring case; an empty query
        // gives index 0 and so matches every app.
        pm.getApplicationLabel(it).toString().indexOf(query, ignoreCase = true) >= 0
    }

    // E.g. "cal" matching only "Calendar" launches it; the search is still cleared when that
    // intent is null.
    if (matchedApps.size == 1) {
        withContext(Dispatchers.Main) {
            val intent = pm.getLaunchIntentForPackage(matchedApps[0].packageName)

            if (intent != null) {
                startActivity(intent)
            }

            searchQuery = ""
            hiddenSearchEditText.setText("")
            hiddenSearchEditText.visibility = View.GONE
        }
        return
    }

    if (matchedApps.isEmpty()) {
        withContext(Dispatchers.Main) {
            searchQuery = ""
            hiddenSearchEditText.setText("")
            appsTextView.text = ""
            // onResume is called directly to rebuild the list after the text is emptied.
            onResume()
        }
        return
    }

    withContext(Dispatchers.Main) {
        val spannableString =
            MainActivity.buildAppsText(this@searchApps, matchedApps, true)

        appsTextView.text = spannableString
        appsTextView.movementMethod = LinkTouchMovementMethod()
    }
}
