/*
 * Traversal visitor that clears childTarget on every attached DragTargetNode it visits and skips
 * the subtrees of detached ones.
 */
package app.launcher

import traversal.TraversalAction

object ClearDragTargetTraversal : Function1<DragTargetNode, TraversalAction> {
    override fun invoke(node: DragTargetNode): TraversalAction {
        return if (!node.node.isAttached) {
            TraversalAction.SkipSubtreeAndContinueTraversal
        } else {
            node.childTarget = null
            TraversalAction.ContinueTraversal
        }
    }
}
