// Stand-in for a UI toolkit's modifier node: a node in a tree, with bounds on screen, that is
// attached to an owner (and its children with it) and detached again.
package modifier

import android.graphics.RectF

open class DelegatingNode {
    val node: DelegatingNode get() = this
    val children = mutableListOf<DelegatingNode>()
    val bounds = RectF()
    var owner: Any? = null
        private set
    val isAttached: Boolean get() = owner != null

    fun attach(owner: Any) {
        this.owner = owner
        children.forEach { it.attach(owner) }
    }

    fun detach() {
        children.forEach { it.detach() }
        owner = null
        onDetach()
    }

    open fun onDetach() {}
}
