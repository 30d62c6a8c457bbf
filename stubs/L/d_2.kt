// Stand-in for an outside graphics library's brush (BrushWrapper): a plain value type.
package L

data class d_2(val color: Long)
