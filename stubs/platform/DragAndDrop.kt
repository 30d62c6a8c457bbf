// Stand-ins for a UI toolkit's drag-and-drop owner and manager: the manager keeps the nodes that
// are interested in the current drag.
package platform

class DragAndDropManagerImpl {
    val interestedNodes = mutableSetOf<Any>()
}

class DragAndDropOwner(private val manager: DragAndDropManagerImpl) {
    fun getDragAndDropManager(): Any = manager
}
