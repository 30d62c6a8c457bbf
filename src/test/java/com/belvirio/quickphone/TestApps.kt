/*
 * Lets tests drive MainActivity under Robolectric. Sample packages are installed through the
 * shadow package manager. start then builds the activity, and settle waits until the text view is
 * filled and the activity's scope has no running child job, pumping the main looper and sleeping
 * between checks. tap and hold act on the ActionSpan that covers a given label. The dialog helpers
 * always work on the latest AlertDialog and idle the looper after a pick.
 */
package com.belvirio.quickphone

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.text.Spanned
import android.widget.ListView
import app.hiddenapps.ActionSpan
import kotlinx.coroutines.Job
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The host's part: installs launchable sample apps on the Robolectric device. */
object TestApps {
    fun install(packageName: String, label: String) {
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val info = PackageInfo()
        info.packageName = packageName
        info.applicationInfo = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
        }
        packageManager.installPackage(info)
        // For install("a.b", "B") this registers a.b/a.b.Main with a MAIN/LAUNCHER filter, so
        // queries for launcher activities return it.
        val component = ComponentName(packageName, "$packageName.Main")
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(
            component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
    }

    /** Runs the main looper until [done], giving work on the IO dispatcher time to finish. */
    fun idleUntil(done: () -> Boolean) {
        // There are at most 2000 rounds of idle, check and 5 ms sleep, so about ten seconds of
        // sleeping, before the AssertionError is thrown; the looper is always idled once before
        // the first check.
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(5)
        }
        throw AssertionError("condition not reached")
    }

    fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

    /** Starts MainActivity past the first-run tips and waits for the app list. */
    fun start(seenWelcome: Boolean = true): MainActivity {
        // commit() writes at once, so the flag is stored before the activity is built below.
        if (seenWelcome) prefs().edit().putBoolean("HasSeenWelcomeDialog", true).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle(activity)
        return activity
    }

    /** Waits until the list shows and no refresh of the activity is still running. */
    fun settle(activity: MainActivity) = idleUntil {
        // A finished child job leaves its parent's children, so none() means every coroutine
        // launched in the scope has ended; the !! throws if the scope's context holds no Job.
        activity.appsTextView.text.isNotEmpty() && activity.coroutineScope.coroutineContext[Job]!!.children.none()
    }

    fun span(activity: MainActivity, label: String): ActionSpan {
        val text = activity.appsTextView.text as Spanned
        // The cast throws when the text is not Spanned; first throws when no span covers exactly
        // the label, and when labels repeat, the first span returned wins.
        return text.getSpans(0, text.length, ActionSpan::class.java)
            .first { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() == label }
    }

    fun tap(activity: MainActivity, label: String) = span(activity, label).onClick(activity.appsTextView)

    /** A long press, as TextLinkGestureListener gives it. */
    fun hold(activity: MainActivity, label: String) = span(activity, label).perform(activity.appsTextView)

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /** Picks entry [position] of the options dialog (showAppPickerDialog). */
    fun pickOption(position: Int) {
        val list = dialog().findViewById<ListView>(R.id.optionsListView)
        // No item view is passed and the position doubles as the item ID; idling the looper
        // afterwards lets the click's work run.
        list.performItemClick(null, position, position.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun options(): List<String> {
        val list = dialog().findViewById<ListView>(R.id.optionsListView)
        return List(list.adapter.count) { list.adapter.getItem(it).toString() }
    }

    /** Picks item [index] of a plain list dialog. */
    fun pickItem(index: Int) {
        shadowOf(dialog()).clickOnItem(index)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun message(): String = shadowOf(dialog()).message.toString()
}
