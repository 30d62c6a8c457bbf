/*
 * Thin wrappers that each forward to a single platform call for back-gesture dispatch, typed
 * Bundle lookup and accessibility node properties, with no SDK check of their own.
 */
package app.compat

import android.app.Activity
import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import parcel.ParcelableKey

fun getBackDispatcher(activity: Activity): OnBackInvokedDispatcher {
    return activity.onBackInvokedDispatcher
}

fun getParcelableCompat(bundle: Bundle, key: String): Any? {
    return bundle.getParcelable(key, ParcelableKey::class.java)
}

fun getNodeUniqueId(info: AccessibilityNodeInfo): String? {
    return info.uniqueId
}

fun isTextSelectable(info: AccessibilityNodeInfo): Boolean {
    return info.isTextSelectable
}

/**
 * Takes untyped arguments and casts them, so passing the wrong object throws ClassCastException.
 * The callback registers at default priority.
 */
fun registerBackCallback(dispatcherRaw: Any, callbackRaw: Any) {
    val dispatcher = dispatcherRaw as OnBackInvokedDispatcher
    val callback = callbackRaw as OnBackInvokedCallback
    dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback)
}

/**
 * Removal matches the callback object that was passed to registerBackCallback.
 */
fun unregisterBackCallback(dispatcherRaw: Any, callbackRaw: Any) {
    val dispatcher = dispatcherRaw as OnBackInvokedDispatcher
    val callback = callbackRaw as OnBackInvokedCallback
    dispatcher.unregisterOnBackInvokedCallback(callback)
}
