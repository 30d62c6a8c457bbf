/*
 * Receives Play Billing query results for MainActivity and stores or applies them. callbackType
 * selects the product. For product-details results, 1 stores the first returned details in
 * subscriptionDetails and any other value stores them in lifetimeDetails. For purchase results, 0
 * updates the subscription flags and any other value grants lifetime. The two methods read the
 * codes differently, so an instance built with 1 treats purchases as lifetime. Failed queries are
 * only logged and leave the activity state as it was.
 */
package app.hiddenapps

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.belvirio.quickphone.MainActivity

class BillingQueryCallback(
    private val activity: MainActivity,
    private val callbackType: Int
) : ProductDetailsResponseListener, PurchasesResponseListener {

    override fun onProductDetailsResponse(
        billingResult: BillingResult,
        productDetailsList: MutableList<ProductDetails>
    ) {
        // Only the value 1 selects the subscription product here; 0, 2 or any other value falls to
        // the lifetime branch.
        when (callbackType) {
            1 -> {
                Log.d("MainActivity", "responseCode: ${billingResult.responseCode}")
                Log.d("MainActivity", "debugMessage: ${billingResult.debugMessage}")
                Log.d("MainActivity", "productDetailsList size: ${productDetailsList.size}")

                // A non-OK code, or OK with an empty list, leaves any previously stored details in
                // place.
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        if (productDetailsList.isNotEmpty()) {
                            // Only the first entry is kept; any further entries are ignored.
                            activity.subscriptionDetails = productDetailsList[0]
                            Log.d("MainActivity", "Found subscription product details: ${activity.subscriptionDetails}")
                        } else {
                            Log.w("MainActivity", "No product details found for no_ads_subscription. Check if it's active in the Play Console.")
                        }
                    }
                    else -> Log.e("MainActivity", "queryProductDetailsAsync failed: ${billingResult.debugMessage}")
                }
            }
            else -> {
                Log.d("MainActivity", "lifetime query responseCode: ${billingResult.responseCode}")
                Log.d("MainActivity", "lifetime productDetailsList size: ${productDetailsList.size}")

                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        if (productDetailsList.isNotEmpty()) {
                            activity.lifetimeDetails = productDetailsList[0]
                            Log.d("MainActivity", "Found lifetime product details: ${activity.lifetimeDetails}")
                        } else {
                            Log.w("MainActivity", "No product details found for no_ads_lifetime.")
                        }
                    }
                    else -> Log.e("MainActivity", "queryProductDetailsAsync failed: ${billingResult.debugMessage}")
                }
            }
        }
    }

    override fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>) {
        when (callbackType) {
            // Here 0 selects the subscription check; every other value, including 1, runs the
            // lifetime check.
            0 -> {
                var hasActiveSubscription = false
                var hasPendingSubscription = false

                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The whole list is scanned, so one PURCHASED entry anywhere sets the active
                    // flag even if other entries are pending.
                    for (purchase in purchases) {
                        if (purchase.products.contains("no_ads_subscription")) {
                            when (purchase.purchaseState) {
                                Purchase.PurchaseState.PURCHASED -> hasActiveSubscription = true
                                Purchase.PurchaseState.PENDING -> hasPendingSubscription = true
                            }
                        }
                    }
                    // Active wins over pending. With one PURCHASED and one PENDING entry, only
                    // setSubscriptionActive(true) runs and the pending flag is left as it was.
                    // With no matching entry, including an empty list, both flags are set false.
                    if (hasActiveSubscription) {
                        activity.setSubscriptionActive(true)
                    } else if (hasPendingSubscription) {
                        activity.setSubscriptionPending(true)
                    } else {
                        activity.setSubscriptionActive(false)
                        activity.setSubscriptionPending(false)
                    }
                } else {
                    Log.e("MainActivity", "queryPurchasesAsync failed: ${billingResult.debugMessage}")
                }
            }
            else -> {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    for (purchase in purchases) {
                        // Each PURCHASED lifetime entry triggers both calls, so two such entries
                        // run them twice. Nothing here revokes lifetime when no entry matches.
                        if (
                            purchase.products.contains("no_ads_lifetime") &&
                            purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                        ) {
                            activity.activateLifetime()
                            activity.hideAdContainer()
                        }
                    }
                } else {
                    Log.e("MainActivity", "queryInAppPurchases() error: ${billingResult.debugMessage}")
                }
            }
        }
    }
}
