/*
 * Runs the subscription screen's purchase flow on a BillingClient of its own. onCreate wires both
 * buttons and then connects; a successful connection requests the subscription's details, answered
 * through PayBillingCallbacks. Until productDetails is assigned, populateProductDetails does
 * nothing. Purchase results arrive in onPurchasesUpdated, which asks for acknowledgement of each
 * newly bought subscription. onSubscriptionAcknowledged records the active subscription in
 * AppPrefs.
 */
package com.belvirio.quickphone

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import app.hiddenapps.PayBillingCallbacks
import app.hiddenapps.PayButtonClickListener
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams

/**
 * The "Remove ads" subscription screen: shows the subscription's name and price, starts its
 * purchase and acknowledges it once bought.
 */
class PayActivity : Activity(), PurchasesUpdatedListener {

    /**
     * Assigned in onCreate before startConnection, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var billingClient: BillingClient
    var productDetails: ProductDetails? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)
        // One listener class serves both buttons, told apart by mode 0 or 1.
        findViewById<View>(R.id.subscribeButton).setOnClickListener(PayButtonClickListener(this, 0))
        findViewById<View>(R.id.closeButton).setOnClickListener(PayButtonClickListener(this, 1))

        // setListener routes purchase results to onPurchasesUpdated below, and
        // enablePendingPurchases must be called before build.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    Log.e("PayActivity", "Billing setup failed: ${billingResult.debugMessage}")
                    return
                }
                val product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId("no_ads_subscription")
                    .setProductType("subs")
                    .build()
                val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
                // this@PayActivity names the activity, since a bare this here would be the
                // anonymous state listener.
                billingClient.queryProductDetailsAsync(params, PayBillingCallbacks(this@PayActivity))
            }

            override fun onBillingServiceDisconnected() {
                Log.w("PayActivity", "Billing service disconnected.")
            }
        })
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // A cancelled or failed purchase, or an OK result with no list, is only logged and nothing
        // is acknowledged.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) {
            Log.w("PayActivity", "No purchase: ${billingResult.debugMessage}")
            return
        }
        for (purchase in purchases) {
            // Only a PURCHASED, not yet acknowledged no_ads_subscription qualifies. Pending
            // purchases wait for a later update, and acknowledged ones are not sent again.
            if (purchase.products.contains("no_ads_subscription") &&
                purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                !purchase.isAcknowledged
            ) {
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                billingClient.acknowledgePurchase(params, PayBillingCallbacks(this))
            }
        }
    }

    fun populateProductDetails() {
        val details = productDetails ?: return
        findViewById<TextView>(R.id.productName).text = details.name
        // Takes the first pricing phase of the first offer. If any step is missing, the view gets
        // null and shows empty text.
        findViewById<TextView>(R.id.productPrice).text = details.subscriptionOfferDetails
            ?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice
    }

    fun onSubscriptionAcknowledged() {
        // apply writes to disk asynchronously, but readers in the same process see
        // SubscriptionActive at once.
        getSharedPreferences("AppPrefs", MODE_PRIVATE).edit().putBoolean("SubscriptionActive", true).apply()
    }
}
