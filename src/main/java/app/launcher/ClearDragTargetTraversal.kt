package app.launcher

import traversal.TraversalAction

/**
 * Detached nodes are skipped along with their subtree; attached nodes lose their current child
 * target.
 */
object ClearDragTargetTraversal : Function1<DragTargetNode, TraversalAction> {
    override fun invoke(node: DragTargetNode): TraversalAction {
        val traversalAction: TraversalAction
        if (!node.node.isAttached) {
            traversalAction = TraversalAction.SkipSubtreeAndContinueTraversal
        } else {
            node.childTarget = null
            traversalAction = TraversalAction.ContinueTraversal
        }
        return traversalAction
    }
}
