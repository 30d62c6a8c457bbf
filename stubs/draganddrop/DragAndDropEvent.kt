// Stand-in for a UI toolkit's drag-and-drop event: wraps the platform DragEvent.
package draganddrop

class DragAndDropEvent(val dragEvent: Any)
