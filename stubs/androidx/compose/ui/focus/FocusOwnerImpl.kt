// Stand-in for a UI toolkit's focus owner: holds the root focus node.
package androidx.compose.ui.focus

import focus.FocusNode

class FocusOwnerImpl(val rootFocusNode: FocusNode)
