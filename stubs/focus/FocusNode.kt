// Stand-in for a UI toolkit's focus node (AppMenuClickHandler mode 1).
package focus

open class FocusNode
