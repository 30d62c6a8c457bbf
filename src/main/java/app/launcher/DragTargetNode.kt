/*
 * Routes drag-and-drop events from a parent node to whichever descendant target the drag is
 * currently over, tracked in childTarget. dispatchDragMoved picks that target and sends enter,
 * move and exit events as the pointer crosses between targets. The other dispatch methods forward
 * only to the current target, and both exit and detach clear it.
 */
package app.launcher

import android.view.DragEvent
import draganddrop.DragAndDropEvent
import geometry.OffsetKt
import hittest.HitTestKt
import modifier.DelegatingNode
import platform.DragAndDropManagerImpl
import platform.DragAndDropOwner
import traversal.DragAndDropTarget
import traversal.DragAndDropTraversal
import traversal.TraversalAction

class DragTargetNode : DelegatingNode(), DragAndDropTarget {
    var childTarget: DragTargetNode? = null

    fun dispatchDragStarted(event: DragAndDropEvent): Boolean {
        val child = this.childTarget
        return child?.dispatchDragStarted(event) ?: false
    }

    fun dispatchDragMoved(event: DragAndDropEvent) {
        var hit: DragTargetNode? = null
        val child = this.childTarget
        if (child != null) {
            val dragEvent = event.dragEvent as DragEvent
            // Stays with the current target while the pointer is still inside it, skipping a new
            // search.
            if (HitTestKt.contains(child, OffsetKt.offset(dragEvent.x, dragEvent.y))) {
                hit = child
            }
        }
        if (hit == null && node.isAttached) {
            var match: DragTargetNode? = null
            // Otherwise the first descendant in traversal order that the drag manager lists as
            // interested and that contains the pointer wins and stops the traversal.
            DragAndDropTraversal.traverseDescendants(this) { node ->
                val owner = DragAndDropTraversal.requireOwner(this) as DragAndDropOwner
                if ((owner.getDragAndDropManager() as DragAndDropManagerImpl).interestedNodes.contains(node)) {
                    val dragEvent = event.dragEvent as DragEvent
                    if (HitTestKt.contains(node, OffsetKt.offset(dragEvent.x, dragEvent.y))) {
                        match = node
                        return@traverseDescendants TraversalAction.CancelTraversal
                    }
                }
                TraversalAction.ContinueTraversal
            }
            hit = match
        }
        // A new target gets enter then move, and losing the target sends exit. Switching sends
        // enter and move to the new target before exit to the old one, and staying on the same
        // target sends move only.
        if (hit != null && child == null) {
            hit.dispatchDragEntered(event)
            hit.dispatchDragMoved(event)
        } else if (hit == null && child != null) {
            child.dispatchDragExited(event)
        } else if (hit != child) {
            hit?.dispatchDragEntered(event)
            hit?.dispatchDragMoved(event)
            child?.dispatchDragExited(event)
        } else if (hit != null) {
            hit.dispatchDragMoved(event)
        }
        this.childTarget = hit
    }

    fun dispatchDragEntered(event: DragAndDropEvent) {
        val child = this.childTarget
        child?.dispatchDragEntered(event)
    }

    fun dispatchDragExited(event: DragAndDropEvent) {
        val child = this.childTarget
        child?.dispatchDragExited(event)
        this.childTarget = null
    }

    fun dispatchDrop(event: DragAndDropEvent) {
        val child = this.childTarget
        child?.dispatchDrop(event)
    }

    fun dispatchDragEnded(event: DragAndDropEvent) {
        val child = this.childTarget
        child?.dispatchDragEnded(event)
    }

    /**
     * Detaching drops the reference, so a later drag starts with no current target.
     */
    override fun onDetach() {
        this.childTarget = null
    }
}
