// Stand-in for the support library's component activity: an Activity whose a() is its back
// dispatcher. A back press goes to the last enabled callback registered with a(owner, callback),
// or to the Activity when there is none.
package h

import android.app.Activity

abstract class BackCallback(var isEnabled: Boolean) {
    abstract fun handleOnBackPressed()
}

class BackDispatcher {
    private val callbacks = mutableListOf<BackCallback>()

    /**
     * The owner is ignored; the support library drops the callback once that owner is destroyed.
     */
    fun a(owner: Activity, callback: BackCallback) {
        callbacks += callback
    }

    fun dispatch(): Boolean {
        val callback = callbacks.lastOrNull { it.isEnabled } ?: return false
        callback.handleOnBackPressed()
        return true
    }
}

open class h_2 : Activity() {
    private val backDispatcher = BackDispatcher()

    fun a(): BackDispatcher = backDispatcher

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!backDispatcher.dispatch()) super.onBackPressed()
    }
}
