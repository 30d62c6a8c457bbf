// Stand-in for Play Billing's BillingClient: there is no Play Store here. It connects at once,
// knows the two products of this app, answers unpaid (no purchases) and a billing flow ends with
// no purchase. Only a test's own call to putPurchase gives it a purchase.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import org.json.JSONObject

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val DEVELOPER_ERROR = 5
        const val ITEM_NOT_OWNED = 8
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    private val catalogue = listOf(
        ProductDetails("no_ads_subscription", "subs", "No ads (subscription)", "$0.99/month"),
        ProductDetails("no_ads_lifetime", "inapp", "No ads (lifetime)", "$4.99"),
    )
    private val purchases = mutableListOf<Purchase>()

    var isReady = false
        private set

    /**
     * Setup is reported within this call; Play Billing reports it later, once its connection to
     * the store is up.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    /**
     * Answers from the fixed catalogue within this call, as queryPurchasesAsync does from
     * putPurchase's list; Play Billing answers later, from the store.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val found = catalogue.filter { details ->
            params.productList.any { it.productId == details.productId && it.productType == details.productType }
        }
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), found.toMutableList())
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val owned = purchases.filter { purchase ->
            purchase.products.any { id -> catalogue.any { it.productId == id && it.productType == params.productType } }
        }
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), owned.toMutableList())
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val index = purchases.indexOfFirst { it.purchaseToken == params.purchaseToken }
        if (index < 0) {
            listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token"))
            return
        }
        purchases[index] = Purchase(JSONObject(purchases[index].originalJson).put("acknowledged", true).toString())
        listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
    }

    /** The purchase screen cannot be shown here, so the flow ends as if the user backed out. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val offered = params.productDetailsParamsList.all { item ->
            item.productDetails?.subscriptionOfferDetails.orEmpty().any { it.offerToken == item.offerToken }
        }
        if (!offered) return BillingResult(BillingResponseCode.DEVELOPER_ERROR, "Unknown product or offer")
        // Play Billing calls onPurchasesUpdated later, after its purchase screen closes; here it
        // runs within this call, before OK is returned.
        listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "No store on this device"), null)
        return BillingResult(BillingResponseCode.OK)
    }

    /** For tests only: the store records [purchase] and reports it as a finished purchase flow. */
    fun putPurchase(purchase: Purchase) {
        purchases += purchase
        listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}
