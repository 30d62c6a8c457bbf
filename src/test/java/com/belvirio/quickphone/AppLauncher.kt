/*
 * Runs the launcher as a plain program on Robolectric. AppLauncher.main hands the
 * LaunchMainActivity class to JUnitCore, so the Robolectric runner named in @RunWith still sets up
 * the Android environment. It then prints failure traces to stderr and exits with 0 on success or
 * 1 on failure.
 */
package com.belvirio.quickphone

import android.os.Looper
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import kotlin.system.exitProcess

/**
 * Starts the app on Robolectric, its host here: installs a few sample apps, launches MainActivity
 * and prints what the screen shows. Not a Surefire test by name; run it with
 * `mvn -q test-compile exec:java`.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchMainActivity {
    @Test
    fun launch() {
        // Each package name is built from the lowercased label, so "Camera" becomes
        // "org.sample.camera".
        listOf("Camera", "Phone", "Messages", "clock").forEach { TestApps.install("org.sample.${it.lowercase()}", it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // settle is called before the list text is read, so the activity has finished its work
        // first.
        TestApps.settle(activity)
        println("Screen: " + activity.appsTextView.text)
        ShadowAlertDialog.getShownDialogs().forEach { println("Dialog: " + shadowOf(it as android.app.AlertDialog).message) }
        // Idling the main looper runs any tasks still queued before the test returns.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

object AppLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(LaunchMainActivity::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        // Output is flushed first, because exitProcess ends the JVM at once.
        System.out.flush()
        // Robolectric leaves non-daemon threads running, so the process ends here.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
