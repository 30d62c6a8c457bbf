/*
 * Drives the launcher's main screen end to end on Robolectric. appsTextView shows entries joined
 * by ", ". Taps launch apps or open lists, and holds open option dialogs that the TestApps helpers
 * operate through the latest shown dialog. Launcher state lives in shared preferences under keys
 * such as HiddenApps, Folders, folder_<name> and rename_<package>. Tests seed these before start()
 * and check them afterwards. Changes reload the list out of sight, so waitFor settles the activity
 * before comparing, and looper idles let posted dialogs and tasks run.
 */
package com.belvirio.quickphone

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Insets
import android.os.Looper
import android.text.Spannable
import android.util.TypedValue
import android.view.DisplayCutout
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import app.hiddenapps.CutoutInsetsListener
import com.belvirio.quickphone.TestApps.dialog
import com.belvirio.quickphone.TestApps.hold
import com.belvirio.quickphone.TestApps.idleUntil
import com.belvirio.quickphone.TestApps.message
import com.belvirio.quickphone.TestApps.options
import com.belvirio.quickphone.TestApps.pickItem
import com.belvirio.quickphone.TestApps.pickOption
import com.belvirio.quickphone.TestApps.prefs
import com.belvirio.quickphone.TestApps.start
import com.belvirio.quickphone.TestApps.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import unnamed.LinkTouchMovementMethod
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LauncherJobsTest {
    @Before
    fun installApps() {
        // The labels mix upper and lower case, and "apple" sorts before "Mango" and "Zebra" in the
        // expected lists, so the ordering ignores case.
        TestApps.install("org.sample.zebra", "Zebra")
        TestApps.install("org.sample.apple", "apple")
        TestApps.install("org.sample.mango", "Mango")
    }

    private fun MainActivity.shows() = appsTextView.text.toString()

    /**
     * The whole visible text is compared, so the order and the exact ", " separators both matter.
     */
    private fun MainActivity.waitFor(text: String) {
        TestApps.settle(this)
        assertEquals(text, shows())
    }

    /**
     * nextStartedActivity removes the oldest recorded intent, so each call consumes one launch.
     */
    private fun started(activity: MainActivity) = shadowOf(activity).nextStartedActivity

    /**
     * The dialog's content view is the EditText. Sending IME_ACTION_DONE submits it as the
     * keyboard would, and idling runs whatever the submit posts.
     */
    private fun typeAndDone(text: String) {
        val input = shadowOf(dialog()).view as EditText
        input.setText(text)
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun keyboardShown(activity: MainActivity) =
        shadowOf(activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).isSoftInputVisible

    @Test
    fun homeListLeavesOutHiddenAndFolderAppsAndShowsFoldersAndNewNames() {
        // Zebra is hidden, Mango sits in folder "fruit" and apple is renamed. What is left is
        // "Avocado", the folder entry and the "Hidden" entry, sorted together.
        prefs().edit().putString("HiddenApps", "org.sample.zebra").putString("Folders", "fruit")
            .putString("folder_fruit", "org.sample.mango").putString("rename_org.sample.apple", "Avocado").commit()
        val activity = start()
        assertEquals("Avocado, fruit, Hidden", activity.shows())
        // 14 sp converted to pixels is the baseline; the list text must be drawn larger than that.
        val defaultSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, activity.resources.displayMetrics)
        assertTrue(activity.appsTextView.textSize > defaultSize)
    }

    @Test
    fun tapLaunchesTheApp() {
        val activity = start()
        tap(activity, "Mango")
        assertEquals("org.sample.mango", started(activity).component!!.packageName)
    }

    @Test
    fun aTouchActsOnTheTextItIsGivenAfterTheTextIsReplaced() {
        // The home text becomes "Fruit, Hidden, Mango, Zebra", so its right end is Zebra. Inside
        // the folder it becomes "←, apple", so the same spot is apple.
        prefs().edit().putString("Folders", "Fruit").putString("folder_Fruit", "org.sample.apple").commit()
        val activity = start()
        val view = activity.appsTextView
        val method = view.movementMethod as LinkTouchMovementMethod
        // Touches the right end of the first line, where the last entry is.
        fun touchTheEnd(time: Long) {
            val text = view.text as Spannable
            // One pixel below the top padding lands on the first line of text.
            val y = view.totalPaddingTop + 1f
            method.onTouchEvent(view, text, MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.width - 1f, y, 0))
            method.onTouchEvent(view, text, MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, view.width - 1f, y, 0))
        }
        touchTheEnd(0)
        assertEquals("org.sample.zebra", started(activity).component!!.packageName)
        activity.showFolder("Fruit")
        touchTheEnd(1000)
        assertEquals("org.sample.apple", started(activity).component!!.packageName)
    }

    @Test
    fun swipeUpShowsSearchAndASingleMatchLaunchesAndClears() {
        val activity = start()
        val view = activity.appsTextView
        val method = view.movementMethod as LinkTouchMovementMethod
        // Down at y = 300 and up at y = 100 within 90 ms is a 200 px upward swipe, and that
        // reveals the search field.
        method.onTouchEvent(view, view.text as Spannable, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40f, 300f, 0))
        method.onTouchEvent(view, view.text as Spannable, MotionEvent.obtain(0, 90, MotionEvent.ACTION_UP, 40f, 100f, 0))
        assertEquals(View.VISIBLE, activity.hiddenSearchEditText.visibility)

        // "ZEB" matches only Zebra, ignoring case. A single match launches the app, then the field
        // is emptied and hidden.
        activity.hiddenSearchEditText.setText("ZEB")
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("org.sample.zebra", started(activity).component!!.packageName)
        idleUntil { activity.hiddenSearchEditText.visibility == View.GONE }
        assertEquals("", activity.hiddenSearchEditText.text.toString())
    }

    @Test
    fun searchListsSeveralMatchesAndANoMatchClearsAndReloads() {
        val activity = start()
        activity.showSearch()
        // The search field asks for the keyboard again 150 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(keyboardShown(activity))
        activity.hiddenSearchEditText.setText("e")
        // "e" matches apple and Zebra but not Mango, so the list narrows to just the matches.
        activity.waitFor("apple, Zebra")
        activity.hiddenSearchEditText.setText("a")
        activity.waitFor("apple, Mango, Zebra")

        // Text with no match empties the field, restores the full list including "Hidden", hides
        // the keyboard and launches nothing.
        activity.hiddenSearchEditText.setText("nothing")
        idleUntil { activity.hiddenSearchEditText.text.isEmpty() }
        activity.waitFor("apple, Hidden, Mango, Zebra")
        assertFalse(keyboardShown(activity))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun backspaceHidesTheKeyboardOnlyOnAnEmptyField() {
        val activity = start()
        val field = activity.hiddenSearchEditText
        activity.showSearch()
        shadowOf(Looper.getMainLooper()).idle()
        field.text.append("x")
        // Forward delete is not consumed, and the field is non-empty anyway.
        assertFalse(field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL)))
        field.text.clear()
        shadowOf(Looper.getMainLooper()).idle()
        activity.showSearch()
        shadowOf(Looper.getMainLooper()).idle()
        // Only DEL on an empty field is consumed, and it hides the keyboard.
        assertTrue(field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)))
        assertFalse(keyboardShown(activity))
    }

    @Test
    fun holdShowsOptionsAndRemoveAdsOnlyWithoutSubscription() {
        val activity = start()
        hold(activity, "apple")
        assertEquals(listOf("Hide", "Rename", "More"), options())
        assertEquals(View.VISIBLE, dialog().findViewById<View>(R.id.adElement).visibility)

        // Once SubscriptionActive is set, the next options dialog hides the ad element.
        prefs().edit().putBoolean("SubscriptionActive", true).commit()
        hold(activity, "apple")
        assertEquals(View.GONE, dialog().findViewById<View>(R.id.adElement).visibility)
    }

    @Test
    fun hideMovesTheAppToHiddenWithOneNoticeInTenSecondsAndUnhideBringsItBack() {
        val activity = start()
        hold(activity, "apple")
        pickOption(0)
        // Two apps are hidden in a row, but the count below shows the "moved to Hidden" notice
        // appears only once.
        assertEquals("apple was moved to Hidden", message())
        activity.waitFor("Hidden, Mango, Zebra")
        hold(activity, "Mango")
        pickOption(0)
        activity.waitFor("Hidden, Zebra")
        assertEquals(1, ShadowAlertDialog.getShownDialogs().count { shadowOf(it as android.app.AlertDialog).message?.contains("moved to Hidden") == true })

        tap(activity, "Hidden")
        // The hidden list opens with a "←" entry for going back.
        assertEquals("←, apple, Mango", activity.shows())
        hold(activity, "apple")
        assertEquals(listOf("Unhide", "More"), options())
        pickOption(0)
        activity.waitFor("apple, Hidden, Zebra")
        // Unhiding removes only that package from the comma list, leaving Mango's.
        assertEquals("org.sample.mango", prefs().getString("HiddenApps", null))
    }

    @Test
    fun hiddenListWithoutAppsAndMoreOpensAppInfo() {
        val activity = start()
        tap(activity, "Hidden")
        assertEquals("←, No hidden apps", activity.shows())
        // org.gone is not installed, so the hidden list skips it and shows only Zebra.
        prefs().edit().putString("HiddenApps", "org.sample.zebra,org.gone").commit()
        tap(activity, "←")
        activity.waitFor("apple, Hidden, Mango")
        tap(activity, "Hidden")
        assertEquals("←, Zebra", activity.shows())
        hold(activity, "Zebra")
        // In the hidden list, option 1 opens the system app details screen, with the package as
        // the URI.
        pickOption(1)
        val intent = started(activity)
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.action)
        assertEquals("package:org.sample.zebra", intent.dataString)
    }

    @Test
    fun renameCommitsOnDoneOrCancelAndAnEmptyNameRestoresTheLabel() {
        val activity = start()
        hold(activity, "apple")
        pickOption(1)
        typeAndDone("Avocado")
        activity.waitFor("Avocado, Hidden, Mango, Zebra")

        hold(activity, "Avocado")
        pickOption(1)
        (shadowOf(dialog()).view as EditText).setText("  ")
        dialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        activity.waitFor("apple, Hidden, Mango, Zebra")
        assertFalse(prefs().contains("rename_org.sample.apple"))
    }

    @Test
    fun moreOpensAppInfoAndSettings() {
        val activity = start()
        hold(activity, "apple")
        pickOption(2)
        assertEquals(listOf("App Info: apple", "Add to folder", "Quickphone Settings"), options())
        pickOption(0)
        assertEquals("package:org.sample.apple", started(activity).dataString)
    }

    @Test
    fun addToANewFolderThenToAnExistingOne() {
        val activity = start()
        hold(activity, "apple")
        pickOption(2)
        pickOption(1)
        // With no folders yet, the only choice is to create one.
        assertEquals(listOf("Add to new folder"), shadowOf(dialog()).items.map { it.toString() })
        pickItem(0)
        typeAndDone("Fruit")
        activity.waitFor("Fruit, Hidden, Mango, Zebra")

        hold(activity, "Mango")
        pickOption(2)
        pickOption(1)
        // Item 1 leads to the list of existing folders.
        pickItem(1)
        assertEquals(listOf("Fruit"), shadowOf(dialog()).items.map { it.toString() })
        pickItem(0)
        activity.waitFor("Fruit, Hidden, Zebra")
        // A folder's apps are stored comma-joined in the order they were added.
        assertEquals("org.sample.apple,org.sample.mango", prefs().getString("folder_Fruit", null))
    }

    @Test
    fun folderOpensWithBackAndIsRenamedAndDeleted() {
        // org.gone is not installed, so Fruit shows only Mango. Empty shows a "(Empty folder)"
        // placeholder.
        prefs().edit().putString("Folders", "Fruit,Empty").putString("folder_Fruit", "org.sample.mango,org.gone").commit()
        val activity = start()
        assertEquals("apple, Empty, Fruit, Hidden, Zebra", activity.shows())
        tap(activity, "Empty")
        assertEquals("←, (Empty folder)", activity.shows())
        tap(activity, "←")
        activity.waitFor("apple, Empty, Fruit, Hidden, Zebra")
        tap(activity, "Fruit")
        assertEquals("←, Mango", activity.shows())
        tap(activity, "←")
        activity.waitFor("apple, Empty, Fruit, Hidden, Zebra")

        hold(activity, "Fruit")
        assertEquals(listOf("Rename folder", "Delete folder"), shadowOf(dialog()).items.map { it.toString() })
        pickItem(0)
        typeAndDone("Food")
        activity.waitFor("apple, Empty, Food, Hidden, Zebra")
        // Renaming moves the folder_ value to the new key unchanged, including org.gone.
        assertEquals("org.sample.mango,org.gone", prefs().getString("folder_Food", null))

        hold(activity, "Food")
        pickItem(0)
        // A blank name submitted with Done keeps the folder. Cancelling with the same name keeps
        // it too, and the Folders list stays "Empty,Food".
        typeAndDone(" ")
        hold(activity, "Food")
        pickItem(0)
        (shadowOf(dialog()).view as EditText).setText("Food")
        dialog().cancel()
        assertEquals("Empty,Food", prefs().getString("Folders", null))

        hold(activity, "Food")
        pickItem(1)
        // Deleting a folder puts its apps back on the home list and removes its key.
        activity.waitFor("apple, Empty, Hidden, Mango, Zebra")
        assertFalse(prefs().contains("folder_Food"))
    }

    @Test
    fun renamingAFolderToAnExistingOnesNameJoinsTheirApps() {
        prefs().edit().putString("Folders", "Fruit,Food").putString("folder_Fruit", "org.sample.mango")
            .putString("folder_Food", "org.sample.apple").commit()
        val activity = start()
        hold(activity, "Fruit")
        pickItem(0)
        // Renaming onto an existing name merges the two folders. The target's apps come first,
        // then the renamed folder's, and only one folder name remains.
        typeAndDone("Food")
        activity.waitFor("Food, Hidden, Zebra")
        assertEquals("Food", prefs().getString("Folders", null))
        assertEquals("org.sample.apple,org.sample.mango", prefs().getString("folder_Food", null))
    }

    @Test
    fun holdAnAppInAFolderRemovesItOrOpensAppInfo() {
        prefs().edit().putString("Folders", "Fruit").putString("folder_Fruit", "org.sample.mango").commit()
        val activity = start()
        tap(activity, "Fruit")
        hold(activity, "Mango")
        assertEquals(listOf("Remove from folder", "App Info"), shadowOf(dialog()).items.map { it.toString() })
        pickItem(1)
        assertEquals("package:org.sample.mango", started(activity).dataString)
        hold(activity, "Mango")
        pickItem(0)
        assertEquals("←, (Empty folder)", activity.shows())
        // Removing the last app leaves an empty string under the key instead of removing it.
        assertEquals("", prefs().getString("folder_Fruit", null))
    }

    @Test
    fun settingsTurnQuickSearchAndTheStatusBarOnAndOff() {
        val activity = start()
        hold(activity, "apple")
        pickOption(2)
        pickOption(2)
        // The settings items show each setting's current state in brackets.
        assertEquals(listOf("Quick search (Off)", "Status bar (Off)"), shadowOf(dialog()).items.map { it.toString() })
        pickItem(0)
        // Turning quick search on stores AutoShowKeyboard, explains it in a message and shows the
        // search field at once.
        assertTrue(prefs().getBoolean("AutoShowKeyboard", false))
        assertEquals("For super-quick search, keyboard now appears upon every unlock.", message())
        assertEquals(View.VISIBLE, activity.hiddenSearchEditText.visibility)

        hold(activity, "apple")
        pickOption(2)
        pickOption(2)
        assertEquals(listOf("Quick search (On)", "Status bar (Off)"), shadowOf(dialog()).items.map { it.toString() })
        pickItem(1)
        // Turning the status bar on clears ImmersiveModeEnabled and asks for the status bars to be
        // visible.
        assertFalse(prefs().getBoolean("ImmersiveModeEnabled", true))
        assertTrue(activity.window.insetsController!!.requestedVisibleTypes and WindowInsets.Type.statusBars() != 0)
    }

    @Test
    fun firstRunShowsTheWelcomeThenThreeTipsAndNeverAgain() {
        start(seenWelcome = false)
        val messages = mutableListOf<String>()
        // Each dialog is dismissed and the looper idled, so the next dialog of the sequence is
        // shown.
        repeat(4) {
            messages += message()
            dialog().dismiss()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(
            listOf(
                "Welcome to Quickphone\nThe Quickest Homescreen?",
                "It's simple: Tap an app to open it.\n\nHold an app for more options.",
                "Swipe up ↑ to search ⌕\n\nSwipe down ↓ to hide.",
                "Now, you're set up!\n\nA quicker phone awaits.",
            ),
            messages
        )
        assertTrue(prefs().getBoolean("HasSeenWelcomeDialog", false))
        // Clearing the recorded dialogs means the null check sees only what the second start
        // shows.
        ShadowAlertDialog.reset()
        start(seenWelcome = false)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun homePromptShowsOncePerInstanceAndCancelOpensHomeSettings() {
        // A second activity that answers the HOME intent is registered, and the first start then
        // shows the home prompt.
        val other = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.sample.home"; name = "org.sample.home.Home" }
        }
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(home, other)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertEquals(activity.getString(R.string.dialog_message), message())
        val prompt = dialog()
        // A pause and resume does not show the prompt a second time.
        controller.pause().resume()
        assertEquals(prompt, dialog())

        prompt.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        // Cancelling the prompt opens the system home settings. The next resume then shows a new
        // prompt.
        assertEquals("android.settings.HOME_SETTINGS", started(activity).action)
        controller.pause().resume()
        assertTrue(prompt !== dialog() && dialog().isShowing)
    }

    @Test
    fun backShowsTheAppListAgainAndCutoutPadsTheView() {
        val activity = start()
        tap(activity, "Hidden")
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        activity.waitFor("apple, Hidden, Mango, Zebra")
        assertFalse(activity.isFinishing)

        val view = View(activity)
        val cutout = DisplayCutout(Insets.of(1, 2, 3, 4), null, null, null, null)
        CutoutInsetsListener().onApplyWindowInsets(view, WindowInsets.Builder().setDisplayCutout(cutout).build())
        // The cutout's left, top, right and bottom insets of 1, 2, 3 and 4 become the view's
        // padding in that order.
        assertEquals(listOf(1, 2, 3, 4), listOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom))
        // With default settings the status bars are not requested visible.
        assertEquals(0, activity.window.insetsController!!.requestedVisibleTypes and WindowInsets.Type.statusBars())
    }
}
