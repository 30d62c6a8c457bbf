// Stand-in for an outside runtime's observer (CallbackDispatcher mode 12).
package t

fun interface z_2 {
    fun a(value: Any?)
}
