// Stand-in for a UI toolkit's hit test: whether a point lies in a node's bounds.
package hittest

import android.graphics.PointF
import modifier.DelegatingNode

object HitTestKt {
    @JvmStatic
    fun contains(node: DelegatingNode, offset: PointF): Boolean = node.bounds.contains(offset.x, offset.y)
}
