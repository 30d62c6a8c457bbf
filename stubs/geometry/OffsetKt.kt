// Stand-in for a UI toolkit's offset helpers: a point on screen.
package geometry

import android.graphics.PointF

object OffsetKt {
    @JvmStatic
    fun offset(x: Float, y: Float) = PointF(x, y)
}
