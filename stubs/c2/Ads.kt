// Stand-in for the mobile ads SDK under the names the code uses: g_2 is the banner view, f_2 its
// size, e_2 an ad request and AdListener the banner's listener. There is no ad server here: the
// banner is a plain view of its size, and loading reports a failure to its listener.
package c2

import android.content.Context
import android.view.View

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(message: String) {}
}

/** A banner size in dp; q is the fixed 320×50 fallback. */
class f_2(val width: Int, val height: Int) {
    @JvmField
    var d = false

    companion object {
        @JvmField
        val q = f_2(320, 50)
    }
}

class e_2(val request: w1.j_2)

class g_2(context: Context) : View(context) {
    private var adUnitId: String? = null
    var size: f_2? = null
        private set
    private var listener: AdListener? = null

    fun setAdUnitId(id: String) { adUnitId = id }

    fun setAdSize(size: f_2) {
        this.size = size
        requestLayout()
    }

    fun setAdListener(listener: AdListener) { this.listener = listener }

    /** Loads [request]: with no ad server, the listener is told that no ad could be loaded. */
    fun a(request: e_2) {
        // The failure is reported inside this call, before it returns; the ads SDK reports a
        // load's result later, on the main thread.
        listener?.onAdFailedToLoad("No ad server on this device")
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        val adSize = size ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension((adSize.width * density).toInt(), (adSize.height * density).toInt())
    }
}
