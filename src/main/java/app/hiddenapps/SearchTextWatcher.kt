/*
 * Routes TextWatcher callbacks by mode, casting target to a different type for each mode. Mode 0
 * acts only after a change: it stores the query on the activity and then blanks the list, reloads
 * every app, or searches on Dispatchers.IO. Mode 1 copies the appcompat SearchView's text into m0
 * and updates its visibility state on each change. Any other mode shows y on a material SearchView
 * while the text is non-empty and hides it otherwise. beforeTextChanged does nothing in any mode.
 */
package app.hiddenapps

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.SearchView
import com.belvirio.quickphone.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchTextWatcher(val target: KeyEvent.Callback, val mode: Int) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        when (mode) {
            0 -> {

            }
        }
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        when (mode) {
            0 -> {

            }
            1 -> {
                run {
                    val searchView = target as SearchView
                    searchView.m0 = searchView.D.text
                    val isEmpty = TextUtils.isEmpty(searchView.m0)
                    searchView.x(!isEmpty)
                    var visibility = View.GONE
                    if (searchView.l0 && !searchView.e0 && isEmpty) {
                        searchView.I.visibility = View.GONE
                        visibility = View.VISIBLE
                    }
                    searchView.K.visibility = visibility
                    searchView.t()
                    searchView.w()
                    s.toString()
                }
            }
            else -> {
                val view = target as com.google.android.material.search.SearchView
                if (s.isNotEmpty()) {
                    view.y.visibility = View.VISIBLE
                } else {
                    view.y.visibility = View.GONE
                }
            }
        }
    }

    override fun afterTextChanged(s: Editable) {
        when (mode) {
            0 -> {
                Log.d("MainActivity", "afterTextChanged called with: $s")
                val query = s.toString()
                val activity = target as MainActivity
                activity.searchQuery = query

                if (query.isEmpty()) {
                    // The read defaults to false, so a missing ShowOnLaunch key takes the branch
                    // that hides the keyboard and reloads the list.
                    val prefs = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                    val showOnLaunch = prefs.getBoolean("ShowOnLaunch", false)

                    // With ShowOnLaunch set, clearing the query only blanks the list. Otherwise
                    // the keyboard is hidden and the full app list is reloaded on the activity's
                    // coroutine scope.
                    if (showOnLaunch) {
                        activity.appsTextView.text = ""
                    } else {
                        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(activity.hiddenSearchEditText.windowToken, 0)
                        activity.coroutineScope.launch {
                            MainActivity.loadInstalledApps(activity)
                        }
                    }
                } else {
                    activity.coroutineScope.launch {
                        // The query is read again inside the coroutine. If another edit changed
                        // searchQuery before this launch ran, the newer value is the one searched.
                        val currentQuery = activity.searchQuery
                        withContext(Dispatchers.IO) {
                            activity.searchApps(currentQuery)
                        }
                    }
                }
            }
        }
    }
}
