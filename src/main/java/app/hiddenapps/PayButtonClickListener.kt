/*
 * Click handler for PayActivity buttons: request code 0 starts the Play purchase flow for the
 * stored subscription details, and any other code closes the activity. The purchase flow needs
 * productDetails to be loaded first and to carry at least one subscription offer; otherwise it
 * only logs.
 */
package app.hiddenapps

import android.util.Log
import android.view.View
import com.android.billingclient.api.BillingFlowParams
import com.belvirio.quickphone.PayActivity

class PayButtonClickListener(
    private val activity: PayActivity,
    private val requestCode: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (requestCode) {
            0 -> {
                val productDetails = activity.productDetails

                if (productDetails != null) {
                    // Only the first offer is used; the token is null when there are no
                    // subscription offers, as for one-time product details.
                    val offerToken =
                        productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken

                    if (offerToken != null) {
                        val productDetailsParamsList =
                            listOf(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .setOfferToken(offerToken)
                                    .build()
                            )

                        val billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build()

                        // The returned code is only logged; a non-OK code is not shown to the user
                        // here.
                        val billingResult =
                            activity.billingClient
                                .launchBillingFlow(activity, billingFlowParams)
                        Log.d("PayActivity", "launchBillingFlow result code: ${billingResult.responseCode}")
                    } else {
                        Log.e("PayActivity", "No valid offerToken found. Cannot launch billing flow.")
                    }
                } else {
                    Log.w("PayActivity", "No product details available yet.")
                }
            }

            else -> {
                activity.finish()
            }
        }
    }
}
