// Stand-ins for an outside UI library's internals under the names CallbackDispatcher modes 2 to 5
// use: plain holders of the fields and methods those modes read or call.
package b0

import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import android.view.Choreographer

/** What modes 2 and 3 hand back: the context and the callbacks they registered, and which kind. */
class O_2(@JvmField val context: Context, @JvmField val callbacks: ComponentCallbacks, @JvmField val kind: Int)

open class P_2 : ComponentCallbacks {
    override fun onConfigurationChanged(newConfig: Configuration) {}

    @Deprecated("Deprecated in Java")
    override fun onLowMemory() {}
}

open class Q_2 : P_2()

/** Frame callbacks waiting under the lock q. */
class U_2 {
    @JvmField val q = Any()
    @JvmField val s = mutableListOf<V_2>()
}

open class V_2 : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {}
}

/** Holds the Choreographer in p. */
class W_2(@JvmField val p: Any)
