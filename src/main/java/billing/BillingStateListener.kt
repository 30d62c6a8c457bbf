/*
 * Starts MainActivity's product and purchase lookups once the billing connection is ready. After a
 * successful setup it requests details for the subscription and the lifetime product, one query
 * each. Each answer goes to a BillingQueryCallback told which product it carries by 1 or 2. Only
 * then does the activity fetch existing subscriptions and in-app purchases. A failed setup or a
 * disconnect is only logged.
 */
package billing

import android.util.Log
import app.hiddenapps.BillingQueryCallback
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryProductDetailsParams
import com.belvirio.quickphone.MainActivity

/**
 * MainActivity's billing connection: once connected it looks up both products and the purchases
 * already made.
 */
class BillingStateListener(
    private val mode: Int,
    private val activity: MainActivity,
) : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e("MainActivity", "Billing setup failed: ${billingResult.debugMessage}")
            return
        }
        // "subs" and "inapp" are the billing library's product-type strings, and each product must
        // be queried with its matching type.
        queryProduct("no_ads_subscription", "subs", 1)
        queryProduct("no_ads_lifetime", "inapp", 2)
        activity.querySubscriptions()
        activity.queryInAppPurchases()
    }

    override fun onBillingServiceDisconnected() {
        Log.w("MainActivity", "Billing service disconnected.")
    }

    private fun queryProduct(productId: String, productType: String, callbackType: Int) {
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(productType)
            .build()
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        activity.billingClient.queryProductDetailsAsync(params, BillingQueryCallback(activity, callbackType))
    }
}
