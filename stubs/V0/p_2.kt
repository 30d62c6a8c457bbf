// Stand-in for an outside library's cache (CallbackDispatcher mode 8): b puts, c removes.
package V0

class p_2 {
    val entries = HashMap<Any, Any>()

    fun b(key: Any, value: Any) {
        entries[key] = value
    }

    fun c(key: Any) {
        entries.remove(key)
    }
}
