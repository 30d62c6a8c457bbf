/*
 * Checks that a fresh start lists installed apps, sorted ignoring case, with the "Hidden" entry
 * among them, and that each entry is its own clickable span.
 */
package com.belvirio.quickphone

import android.text.Spanned
import android.text.style.ClickableSpan
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsInstalledAppsSortedAsClickableSpans() {
        TestApps.install("org.sample.zebra", "Zebra")
        TestApps.install("org.sample.apple", "apple")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestApps.settle(activity)

        val text = activity.appsTextView.text as Spanned
        assertEquals("apple, Hidden, Zebra", text.toString())
        val spans = text.getSpans(0, text.length, ClickableSpan::class.java)
        // Each span covers exactly one entry's text, with no separator inside.
        assertEquals(listOf("apple", "Hidden", "Zebra"), spans.map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() })
    }
}
