/*
 * Billing callbacks for PayActivity. A successful acknowledgement calls
 * onSubscriptionAcknowledged. A product-details result stores the first entry in productDetails
 * and then has the screen filled from it. Failures and empty results are only logged, leaving
 * productDetails as it was.
 */
package app.hiddenapps

import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.belvirio.quickphone.PayActivity

class PayBillingCallbacks(private val activity: PayActivity) :
    AcknowledgePurchaseResponseListener,
    ProductDetailsResponseListener {

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // Runs directly in the callback, unlike populateProductDetails below, which goes
            // through runOnUiThread.
            activity.onSubscriptionAcknowledged()
            Log.d("PayActivity", "Subscription acknowledged successfully.")
        } else {
            Log.e("PayActivity", "Acknowledge failed: ${billingResult.debugMessage}")
        }
    }


    override fun onProductDetailsResponse(
        billingResult: BillingResult,
        productDetailsList: MutableList<ProductDetails>
    ) {
        Log.d("PayActivity", "responseCode: ${billingResult.responseCode}")
        Log.d("PayActivity", "debugMessage: ${billingResult.debugMessage}")
        Log.d("PayActivity", "productDetailsList size: ${productDetailsList.size}")

        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                if (productDetailsList.isNotEmpty()) {
                    // Only the first entry is used; PayButtonClickListener reads this field when
                    // launching the purchase.
                    activity.productDetails = productDetailsList[0]
                    Log.d("PayActivity", "Found subscription product details: ${activity.productDetails}")
                    // runOnUiThread runs the screen update on the main thread: immediately if the
                    // callback is already there, otherwise by posting it.
                    activity.runOnUiThread {
                        activity.populateProductDetails()
                    }
                } else {
                    Log.w("PayActivity", "No product details found for no_ads_subscription. Check if the product ID is correct and active in the Play Console.")
                }
            }
            else -> Log.e("PayActivity", "queryProductDetailsAsync failed: ${billingResult.debugMessage}")
        }
    }
}
