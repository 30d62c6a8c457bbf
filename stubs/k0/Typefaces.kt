// Stand-ins for an outside font library's internals under the names CallbackDispatcher modes 7
// and 8 use: m_2 a typeface request (family, style), n_2 its result (p: may be cached), l_2 the
// loader, d_2 the resolver holding its loader in c.p.
package k0

import android.graphics.Typeface

class m_2(@JvmField val a: String?, @JvmField val b: Int)

class n_2(@JvmField val a: Typeface, @JvmField val p: Boolean = true)

class l_2 {
    fun g(family: String?, style: Int): Typeface = Typeface.create(family, style)
}

class d_2(@JvmField val c: Y2.b_2)
