// Stand-in for an outside library's waiter list (CallbackDispatcher mode 10): lock p, waiters r.
package L1

class f_2 {
    @JvmField val p = Any()
    @JvmField val r = ArrayList<Any?>()
}
