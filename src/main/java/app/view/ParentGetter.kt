/*
 * Exposes ViewParent.getParent as a function value that takes the ViewParent explicitly.
 */
package app.view

import android.view.ViewParent

object ParentGetter {
    val parentGetter: (ViewParent) -> ViewParent? = ViewParent::getParent
}
