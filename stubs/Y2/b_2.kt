// Stand-in for an outside library's pair holder (see k0/Typefaces.kt): two plain fields.
package Y2

class b_2(@JvmField val p: Any, @JvmField val q: Any)
