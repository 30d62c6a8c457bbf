/*
 * Packs many one-argument callbacks into one function object: mode fixes the branch that invoke
 * runs, and first and second are cast on each call to the types that branch needs. Branches cover
 * the hidden-app options menu, a folder-membership test, callback registration, removals from
 * lock-guarded collections, completing a future from a Deferred, typeface loading and caching, and
 * shutdown bookkeeping.
 */
package app.hiddenapps

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Typeface
import android.net.Uri
import android.provider.Settings
import android.view.Choreographer
import b0.O_2
import b0.P_2
import b0.Q_2
import b0.U_2
import b0.V_2
import b0.W_2
import com.belvirio.quickphone.MainActivity
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import v.m0_2
import v.s0
import java.util.concurrent.CancellationException

/**
 * One-argument callbacks sharing a single class: [mode] picks the body, [first] and [second]
 * are the values it captured.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class CallbackDispatcher(
    val mode: Int,
    val first: Any?,
    val second: Any?,
) : (Any?) -> Any? {
    // Records the close cause (with the completion error attached) and marks the state as shut down.
    private fun finishShutdown(arg: Any?): Any {
        // arg is the completion error, if any; second is the close cause.
        val recomposer = first as s0
        synchronized(recomposer.b) {
            val closeCause = second as Throwable?
            if (closeCause != null) {
                var other = arg as Throwable?
                if (other != null) {
                    // Cancellations are dropped: with cause X and a CancellationException, only X
                    // is stored, while any other error is attached to X as suppressed.
                    if (other is CancellationException) {
                        other = null
                    }
                    if (other != null) {
                        closeCause.addSuppressed(other)
                    }
                }
            }
            // d is set even when the cause is null, together with the switch to ShutDown, under
            // the same lock.
            recomposer.d = closeCause
            recomposer.r.value = m0_2.ShutDown
        }
        return Unit
    }

    /**
     * Captured values or an argument that don't match the casts throw ClassCastException at call
     * time; unknown modes fall to the else branch.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? =
        when (mode) {
            0 -> {
                // which is the chosen menu row: 0 unhides the app, 1 opens its settings page, and
                // other values do nothing.
                val which = (arg as Number).toInt()
                val info = second as ApplicationInfo
                val activity = first as MainActivity
                if (which != 0) {
                    if (which == 1) {
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        intent.data = Uri.parse("package:" + info.packageName)
                        activity.startActivity(intent)
                    }
                } else {
                    // Take the app off the hidden list.
                    val packageName = info.packageName
                    // Hidden packages are one comma-joined string: "a, b,,c" parses to [a, b, c],
                    // and removing b stores "a,c"; only the first match is removed.
                    val prefs = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                    val stored = prefs.getString("HiddenApps", "")
                    val hidden =
                        (stored ?: "")
                            .split(",")
                            .map { it.trim() }
                            .filter { it.isNotEmpty() }
                            .toMutableList()
                    hidden.remove(packageName)
                    prefs.edit().putString("HiddenApps", hidden.joinToString(",")).apply()
                    activity.refreshApps()
                }
                Unit
            }
            1 -> {
                // True when any folder lists the item's package.
                val item = arg as AppListItem
                // The !! throws for items without applicationInfo; each folder value is read as a
                // List of package names.
                val packageName = item.applicationInfo!!.packageName
                (second as LinkedHashMap<*, *>).entries.any { (it.value as List<*>).contains(packageName) }
            }
            2 -> {
                val context = first as Context
                val callbacks = second as P_2
                context.applicationContext.registerComponentCallbacks(callbacks)
                // Registration goes to the application context; mode 3 is the same but passes flag
                // 1 instead of 0.
                O_2(context, callbacks, 0)
            }
            3 -> {
                val context = first as Context
                val callbacks = second as Q_2
                context.applicationContext.registerComponentCallbacks(callbacks)
                O_2(context, callbacks, 1)
            }
            4 -> {
                val dispatcher = first as U_2
                // The removal runs under the lock on q, so it cannot interleave with other holders
                // of that lock that touch s.
                synchronized(dispatcher.q) {
                    dispatcher.s.remove(second as V_2)
                }
                Unit
            }
            5 -> {
                ((first as W_2).p as Choreographer).removeFrameCallback(second as V_2)
                Unit
            }
            6 -> {
                val throwable = arg as Throwable?
                val completer = first as t0.h_2
                // Every outcome sets d, but a, b and c are cleared only when the call on the
                // future succeeds: a cancellation cancels it, and other errors go to j.
                if (throwable != null) {
                    if (throwable is CancellationException) {
                        completer.d = true
                        val future = completer.b
                        if (future != null && future.p.cancel(true)) {
                            completer.a = null
                            completer.b = null
                            completer.c = null
                        }
                    } else {
                        completer.d = true
                        val future = completer.b
                        if (future != null && future.p.j(throwable)) {
                            completer.a = null
                            completer.b = null
                            completer.c = null
                        }
                    }
                } else {
                    // getCompleted throws unless the Deferred has finished, so this path expects
                    // completion; a null result becomes t0.g_2.u.
                    val completed = (second as Deferred<*>).getCompleted()
                    completer.d = true
                    val future = completer.b
                    if (future != null) {
                        val inner = future.p
                        val value = completed ?: t0.g_2.u
                        if (t0.g_2.t.l(inner, null, value)) {
                            t0.g_2.d(inner)
                            completer.a = null
                            completer.b = null
                            completer.c = null
                        }
                    }
                }
                Unit
            }
            7 -> {
                val resolver = first as k0.d_2
                val request = second as k0.m_2
                // Loads the typeface for the request's a and b and returns it wrapped in k0.n_2.
                val typeface: Typeface = (resolver.c.p as k0.l_2).g(request.a, request.b)
                k0.n_2(typeface)
            }
            8 -> {
                val result = arg as k0.n_2
                val cache = first as Y2.b_2
                val lock = cache.p as x3.e_2
                val request = second as k0.m_2
                synchronized(lock) {
                    // A result with p set is passed to b with the request; otherwise only the
                    // request goes to c.
                    if (result.p) {
                        (cache.q as V0.p_2).b(request, result)
                    } else {
                        (cache.q as V0.p_2).c(request)
                    }
                }
                Unit
            }
            9 -> {
                val clock = first as v.g_2
                synchronized(clock.p) {
                    clock.r.remove(second as v.f_2)
                    // Once r is empty, t resets to 0 within the same lock as the removal.
                    if (clock.r.isEmpty()) {
                        clock.t.set(0)
                    }
                }
                Unit
            }
            10 -> {
                val owner = first as L1.f_2
                val continuation = second as CancellableContinuation<*>
                synchronized(owner.p) {
                    (owner.r as ArrayList<Any?>).remove(continuation)
                }
                Unit
            }
            11 -> finishShutdown(arg)
            else -> {
                (first as v.q_2).u(arg)
                // u always gets the argument; the observer's a runs only if an observer was
                // captured.
                val observer = second as t.z_2?
                observer?.a(arg)
                Unit
            }
        }
}
