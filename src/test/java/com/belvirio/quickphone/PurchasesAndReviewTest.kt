/*
 * Tests billing and in-app review. Purchases are built from JSON and passed to the activity's
 * billing callbacks or to the client's putPurchase. The results show up as flags in shared
 * preferences (SubscriptionActive, SubscriptionPending, LifetimeActive, reviewFlowCompleted), as
 * messages, as ad visibility and as log lines read through ShadowLog.
 */
package com.belvirio.quickphone

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.hiddenapps.BillingQueryCallback
import app.hiddenapps.PayBillingCallbacks
import app.hiddenapps.WorkerTask
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.belvirio.quickphone.TestApps.dialog
import com.belvirio.quickphone.TestApps.hold
import com.belvirio.quickphone.TestApps.message
import com.belvirio.quickphone.TestApps.prefs
import com.belvirio.quickphone.TestApps.start
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PurchasesAndReviewTest {
    @Before
    fun installApp() = TestApps.install("org.sample.apple", "apple")

    /**
     * The JSON carries the product id, purchase state, token and acknowledged flag, and the token
     * defaults to "token-<product>".
     */
    private fun purchase(product: String, state: Int, acknowledged: Boolean = true, token: String = "token-$product") =
        Purchase("""{"productIds":["$product"],"purchaseState":$state,"purchaseToken":"$token","acknowledged":$acknowledged}""")

    private val subscription = "no_ads_subscription"
    private val lifetime = "no_ads_lifetime"
    private val purchased = Purchase.PurchaseState.PURCHASED
    private val pending = Purchase.PurchaseState.PENDING

    private fun flag(name: String) = prefs().getBoolean(name, false)

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /**
     * Clicking the ad element in the options dialog records an intent for PayActivity, and that
     * intent is then used to build the screen.
     */
    private fun openPayScreen(): PayActivity {
        val activity = start()
        hold(activity, "apple")
        dialog().findViewById<View>(R.id.adElement).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PayActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(PayActivity::class.java, intent).setup().get()
    }

    @Test
    fun removeAdsOpensThePayScreenWhichShowsTheSubscriptionAndEndsTheFlowWithoutPurchase() {
        val pay = openPayScreen()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("No ads (subscription)", pay.findViewById<TextView>(R.id.productName).text.toString())
        assertEquals("$0.99/month", pay.findViewById<TextView>(R.id.productPrice).text.toString())

        pay.findViewById<View>(R.id.subscribeButton).performClick()
        // Response code 0 is BillingResponseCode.OK. The flow starts, but without a purchase the
        // flag stays false.
        assertTrue(logs("PayActivity").contains("launchBillingFlow result code: 0"))
        assertFalse(flag("SubscriptionActive"))
        pay.findViewById<View>(R.id.closeButton).performClick()
        assertTrue(pay.isFinishing)
    }

    @Test
    fun aBoughtSubscriptionIsAcknowledgedOnThePayScreenAndAFailedAcknowledgementChangesNothing() {
        val pay = openPayScreen()
        // Code 6 is ERROR, so a failed acknowledgement sets nothing. An unacknowledged purchased
        // subscription, once put, ends up active.
        PayBillingCallbacks(pay).onAcknowledgePurchaseResponse(BillingResult(6, "error"))
        assertFalse(flag("SubscriptionActive"))
        pay.billingClient.putPurchase(purchase(subscription, purchased, acknowledged = false))
        assertTrue(flag("SubscriptionActive"))
    }

    @Test
    fun purchasesUpdatedActivatesAcknowledgesOrWaits() {
        val activity = start()
        val adContainer = activity.findViewById<FrameLayout>(R.id.adContainer)
        // Codes 1 (USER_CANCELED) and 6 (ERROR) are ignored even when the list holds a purchased
        // subscription.
        activity.onPurchasesUpdated(BillingResult(1), listOf(purchase(subscription, purchased)))
        activity.onPurchasesUpdated(BillingResult(6), listOf(purchase(subscription, purchased)))
        assertFalse(flag("SubscriptionActive"))

        // A pending purchase sets SubscriptionPending, shows the processing message and hides the
        // ad container.
        activity.onPurchasesUpdated(BillingResult(0), listOf(purchase(subscription, pending)))
        assertTrue(flag("SubscriptionPending"))
        assertEquals("Your payment is processing. It can take a few minutes before ads are removed.", message())
        assertEquals(View.GONE, adContainer.visibility)

        activity.onPurchasesUpdated(BillingResult(0), listOf(purchase(subscription, purchased)))
        assertTrue(flag("SubscriptionActive"))

        // An unacknowledged purchase of the lifetime product sets LifetimeActive.
        activity.billingClient.putPurchase(purchase(lifetime, purchased, acknowledged = false))
        assertTrue(flag("LifetimeActive"))
        assertEquals(View.GONE, adContainer.visibility)
    }

    @Test
    fun connectedBillingLooksUpProductsAndResumeQueriesPurchasesOrReconnects() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Once billing connects, details for both product ids are looked up.
        assertEquals(subscription, activity.subscriptionDetails!!.productId)
        assertEquals(lifetime, activity.lifetimeDetails!!.productId)

        // The preferences are wiped, so SubscriptionPending can come back only from the purchase
        // query that resume runs.
        activity.billingClient.putPurchase(purchase(subscription, pending))
        prefs().edit().clear().commit()
        controller.pause().resume()
        assertTrue(flag("SubscriptionPending"))

        // The new client is never connected. On resume it is replaced by a different client that
        // is ready.
        val idle = BillingClient.newBuilder(activity).setListener(activity).build()
        activity.billingClient = idle
        controller.pause().resume()
        assertNotSame(idle, activity.billingClient)
        assertTrue(activity.billingClient.isReady)
    }

    @Test
    fun purchaseQueryRules() {
        val activity = start()
        // With 0, the callback updates the subscription flags. A purchased entry in the same list
        // makes the subscription active and clears pending.
        val subscriptions = BillingQueryCallback(activity, 0)
        subscriptions.onQueryPurchasesResponse(BillingResult(0), listOf(purchase(subscription, pending), purchase(subscription, purchased)))
        assertTrue(flag("SubscriptionActive"))
        assertFalse(flag("SubscriptionPending"))
        // An error response leaves the flags as they were.
        subscriptions.onQueryPurchasesResponse(BillingResult(6), emptyList())
        assertTrue(flag("SubscriptionActive"))
        // A successful response with no subscription purchase clears both subscription flags.
        subscriptions.onQueryPurchasesResponse(BillingResult(0), listOf(purchase(lifetime, purchased)))
        assertFalse(flag("SubscriptionActive") || flag("SubscriptionPending"))

        // With 3, only a purchased lifetime product sets LifetimeActive. A pending lifetime
        // purchase or a subscription in the list does not.
        val inApp = BillingQueryCallback(activity, 3)
        inApp.onQueryPurchasesResponse(BillingResult(0), listOf(purchase(lifetime, pending), purchase(subscription, purchased)))
        assertFalse(flag("LifetimeActive"))
        inApp.onQueryPurchasesResponse(BillingResult(0), listOf(purchase(lifetime, purchased)))
        assertTrue(flag("LifetimeActive"))
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun theOptionsDialogHoldsOneAdaptiveBannerUntilAdsAreRemoved() {
        val activity = start()
        hold(activity, "apple")
        // Holding twice still leaves exactly one child in the container.
        hold(activity, "apple")
        val container = dialog().findViewById<FrameLayout>(R.id.adContainer)
        assertEquals(1, container.childCount)
        val banner = container.getChildAt(0) as c2.g_2
        // Width 360 matches the configured screen width, and the height is 56.
        assertEquals(listOf(360, 56), listOf(banner.size!!.width, banner.size!!.height))
        assertTrue(logs("MainActivity").contains("Banner ad failed to load: No ad server on this device"))

        prefs().edit().putBoolean("SubscriptionActive", true).commit()
        hold(activity, "apple")
        // With the subscription active, nothing is added to the container.
        assertEquals(0, dialog().findViewById<FrameLayout>(R.id.adContainer).childCount)
    }

    @Test
    fun reviewIsAskedForOnceThreeDaysAfterTheFirstLaunch() {
        // Two days ago is 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, which is not yet enough for a
        // review request.
        prefs().edit().putLong("firstOpenedTimestamp", System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(flag("reviewFlowCompleted"))

        // At three days the request runs, and after two resumes there is still exactly one logged
        // error. The flow runs once and is then marked completed.
        prefs().edit().putLong("firstOpenedTimestamp", System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000).commit()
        controller.pause().resume()
        controller.pause().resume()
        assertTrue(flag("reviewFlowCompleted"))
        assertEquals(listOf("Error code: -1"), logs("InAppReview"))

        val launched = mutableListOf<ReviewInfo>()
        val manager = object : ReviewManager {
            override fun requestReviewFlow() = Task(ReviewInfo(), null)
            override fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void?> {
                launched += reviewInfo
                return Task(null, null)
            }
        }
        val info = ReviewInfo()
        // Given a ReviewManager and the activity, completing the request task with a ReviewInfo
        // launches the review flow with that same object.
        WorkerTask(0, manager, controller.get()).onComplete(Task(info, null))
        assertEquals(listOf(info), launched)
    }
}
