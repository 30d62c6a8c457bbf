/*
 * Handles the result of acknowledging a purchase. On success it grants lifetime access when
 * isLifetime is true and otherwise marks the subscription active, then hides the ad container in
 * both cases. Any other response code is only logged and nothing is granted.
 */
package app.hiddenapps

import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.belvirio.quickphone.MainActivity

internal class LifetimePurchaseAckListener(
    private val isLifetime: Boolean,
    private val activity: MainActivity
) : AcknowledgePurchaseResponseListener {
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            if (isLifetime) {
                activity.activateLifetime()
                Log.d("MainActivity", "Lifetime purchase acknowledged successfully.")
            } else {
                activity.setSubscriptionActive(true)
                Log.d("MainActivity", "Subscription acknowledged successfully.")
            }

            activity.hideAdContainer()
        } else {
            Log.e("MainActivity", "Acknowledge failed: ${billingResult.debugMessage}")
        }
    }
}
