/*
 * Tests how drag targets are tracked in a tree of DragTargetNode objects. On each move,
 * dispatchDragMoved looks at every level for a child whose bounds contain the point and which the
 * manager lists in interestedNodes, and stores that child in childTarget. Moving away, leaving,
 * detaching or running ClearDragTargetTraversal resets those fields, and the tests show which
 * nodes each of these touches. A last test covers the focus filter that AppMenuClickHandler builds
 * from a source node, a focus owner and a predicate.
 */
package app.launcher

import android.view.DragEvent
import androidx.compose.ui.focus.FocusOwnerImpl
import draganddrop.DragAndDropEvent
import focus.FocusNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import platform.DragAndDropManagerImpl
import platform.DragAndDropOwner
import traversal.DragAndDropTraversal

@RunWith(RobolectricTestRunner::class)
class DragTargetNodeTest {
    /**
     * All nodes in a test share one manager. The root reaches it through the DragAndDropOwner
     * passed to attach.
     */
    private val manager = DragAndDropManagerImpl()
    private val root = DragTargetNode()

    /** An interested child of [parent] over [left]..[right] × 0..100. */
    private fun child(parent: DragTargetNode, left: Float, right: Float) = DragTargetNode().also {
        it.bounds.set(left, 0f, right, 100f)
        parent.children += it
        manager.interestedNodes += it
    }

    /**
     * The default y of 50 lies inside every child's 0..100 band, so only x decides which child is
     * hit.
     */
    private fun at(x: Float, y: Float = 50f) =
        DragAndDropEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_LOCATION, x, y, 0f, 0f, 0, null, null, null, null, null, false))

    @Test
    fun movesPickTheInterestedChildUnderThePointAndSwitchOrLeave() {
        val left = child(root, 0f, 100f)
        val leftInner = child(left, 0f, 100f)
        val right = child(root, 100f, 200f)
        val rightInner = child(right, 100f, 200f)
        root.attach(DragAndDropOwner(manager))

        // x = 50 falls inside left and inside leftInner, so the root and left each record a
        // target.
        root.dispatchDragMoved(at(50f))
        assertSame(left, root.childTarget)
        assertSame(leftInner, left.childTarget)

        // Moving to x = 150 switches the root to the right branch and empties left's childTarget,
        // so no stale chain is left on the old branch.
        root.dispatchDragMoved(at(150f))
        assertSame(right, root.childTarget)
        assertSame(rightInner, right.childTarget)
        assertNull(left.childTarget)

        // y = 300 is outside every child's bounds, so every level drops its target.
        root.dispatchDragMoved(at(150f, 300f))
        assertNull(root.childTarget)
        assertNull(right.childTarget)

        // With left no longer interested, the root's target becomes leftInner directly. The
        // uninterested node is passed over in favour of its interested descendant.
        manager.interestedNodes -= left
        root.dispatchDragMoved(at(50f))
        assertSame(leftInner, root.childTarget)
    }

    @Test
    fun detachAndClearTraversalDropTheTargetsOfAttachedNodesOnly() {
        val left = child(root, 0f, 100f)
        val right = child(root, 100f, 200f)
        val rightInner = child(right, 100f, 200f)
        val owner = DragAndDropOwner(manager)
        root.attach(owner)
        root.dispatchDragMoved(at(150f))
        assertSame(rightInner, right.childTarget)
        // Detaching a node clears its own childTarget.
        right.detach()
        assertNull(right.childTarget)

        // The targets are set by hand. left stays attached, right is detached, and rightInner is
        // attached again below right. After the traversal from the root, only left's target is
        // cleared; right and rightInner, both below the detached node, keep theirs.
        left.childTarget = rightInner
        right.childTarget = rightInner
        rightInner.attach(owner)
        rightInner.childTarget = left
        DragAndDropTraversal.traverseDescendants(root, ClearDragTargetTraversal)
        assertNull(left.childTarget)
        assertSame(rightInner, right.childTarget)
        assertSame(left, rightInner.childTarget)
    }

    @Test
    fun focusSearchFilterSkipsTheSourceAndRefusesTheRoot() {
        val source = FocusNode()
        val owner = FocusOwnerImpl(FocusNode())
        val other = FocusNode()
        // The handler returns false for the source node and the predicate's answer for other
        // nodes, and it throws IllegalStateException for the owner's root focus node.
        val handler = AppMenuClickHandler(source, owner) { it === other }
        assertEquals(false, handler(source))
        assertEquals(true, handler(other))
        assertEquals(false, handler(FocusNode()))
        assertThrows(IllegalStateException::class.java) { handler(owner.rootFocusNode) }
    }
}
