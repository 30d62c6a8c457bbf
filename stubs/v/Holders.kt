// Stand-ins for an outside UI runtime's internals under the names CallbackDispatcher modes 9, 11
// and 12 use: plain holders of the fields and methods those modes read or call.
package v

import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.atomic.AtomicInteger

enum class m0_2 { Idle, ShutDown }

/** Lock b, close cause d, state r. */
class s0 {
    @JvmField val b = Any()
    @JvmField var d: Throwable? = null
    @JvmField val r = MutableStateFlow(m0_2.Idle)
}

class f_2

/** Lock p, awaiters r, and the counter t that is reset once r is empty. */
class g_2 {
    @JvmField val p = Any()
    @JvmField val r = mutableListOf<f_2>()
    @JvmField val t = AtomicInteger()
}

fun interface q_2 {
    fun u(value: Any?)
}
