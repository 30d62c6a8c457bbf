/*
 * Turns a tap on a list row into an index callback and then closes the dialog holding the list.
 */
package app.hiddenapps

import android.app.AlertDialog
import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

/**
 * Runs [callback] for the tapped row then dismisses [dialogRef].
 */
class ItemClickListener(
    private val callback: (Int) -> Unit,
    private val dialogRef: Ref.ObjectRef<AlertDialog>,
) : AdapterView.OnItemClickListener {
    override fun onItemClick(
        parent: AdapterView<*>?,
        view: View?,
        which: Int,
        id: Long,
    ) {
        callback(which)
        // The holder may still be empty, and then nothing is dismissed.
        dialogRef.element?.dismiss()
    }
}
