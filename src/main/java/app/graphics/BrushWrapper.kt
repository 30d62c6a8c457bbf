/*
 * Wraps a brush so that equality and hashing both delegate to it, which keeps them consistent.
 */
package app.graphics

class BrushWrapper(val brush: L.d_2) : Brush() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BrushWrapper) return false
        if (brush != other.brush) return false
        return true
    }

    override fun hashCode(): Int = brush.hashCode()
}
