/*
 * Only logs, under the MainActivity tag, whether the banner loaded or why it failed; it changes no
 * state.
 */
package home

import android.util.Log
import c2.AdListener

/** The options dialog's banner: logs whether an ad loaded. */
class BannerAdListener : AdListener() {
    override fun onAdLoaded() {
        Log.d("MainActivity", "Banner ad loaded.")
    }

    override fun onAdFailedToLoad(message: String) {
        Log.w("MainActivity", "Banner ad failed to load: $message")
    }
}
