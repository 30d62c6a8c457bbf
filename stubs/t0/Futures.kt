// Stand-ins for an outside library's future and its completer, under the names CallbackDispatcher
// mode 6 uses: g_2 is a future whose value is set once (a result, a failure or a cancellation),
// SafeFuture wraps it in p, and h_2 is the completer that holds the future in b.
package t0

class g_2 {
    class Failure(@JvmField val exception: Throwable)
    object Cancelled

    /** Compare-and-set of a future's value. */
    class AtomicHelper {
        fun l(future: g_2, expect: Any?, update: Any?): Boolean = synchronized(future) {
            if (future.value !== expect) return false
            future.value = update
            true
        }
    }

    @Volatile
    @JvmField
    var value: Any? = null

    fun cancel(mayInterruptIfRunning: Boolean): Boolean = t.l(this, null, Cancelled)

    fun j(throwable: Throwable): Boolean = t.l(this, null, Failure(throwable))

    companion object {
        /** Stands for a null result. */
        @JvmField val u = Any()
        @JvmField val t = AtomicHelper()

        /** Completes [future]: wakes whoever waits on it. */
        @JvmStatic
        fun d(future: g_2) {
            synchronized(future) { (future as Object).notifyAll() }
        }
    }
}

class SafeFuture(@JvmField val p: g_2)

class h_2 {
    @JvmField var a: Any? = null
    @JvmField var b: SafeFuture? = null
    @JvmField var c: Any? = null
    @JvmField var d = false
}
