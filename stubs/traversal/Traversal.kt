// Stand-ins for a UI toolkit's node traversal: descendants of the root's own type are visited
// depth first, in child order; each visit says whether to go on, skip that node's subtree, or stop.
package traversal

import modifier.DelegatingNode

interface DragAndDropTarget

enum class TraversalAction { ContinueTraversal, SkipSubtreeAndContinueTraversal, CancelTraversal }

object DragAndDropTraversal {
    @JvmStatic
    fun <T : DelegatingNode> traverseDescendants(root: T, block: (T) -> TraversalAction) {
        fun visit(node: DelegatingNode): Boolean {
            for (child in node.children) {
                @Suppress("UNCHECKED_CAST")
                val action = if (root.javaClass.isInstance(child)) block(child as T) else TraversalAction.ContinueTraversal
                when (action) {
                    TraversalAction.CancelTraversal -> return false
                    TraversalAction.SkipSubtreeAndContinueTraversal -> continue
                    TraversalAction.ContinueTraversal -> if (!visit(child)) return false
                }
            }
            return true
        }
        visit(root)
    }

    @JvmStatic
    fun requireOwner(node: DelegatingNode): Any = checkNotNull(node.owner) { "Node is not attached" }
}
