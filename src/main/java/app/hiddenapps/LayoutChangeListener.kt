/*
 * Handles one global-layout callback per registration, choosing the work by mode and casting
 * target to a different type for each mode. A mismatched mode and target pair throws
 * ClassCastException. Mode 0 sizes the activity's apps text once, after layout. Modes 1 and 2 call
 * c() while the anchor view is shown and call dismiss() otherwise. Mode 3 always unregisters
 * itself after a single pass. Any other mode dismisses, then stops, when U is detached or nothing
 * of it is visible, and otherwise calls s() and then c().
 */
package app.hiddenapps

import android.view.View
import android.view.ViewTreeObserver
import com.belvirio.quickphone.MainActivity
import l.B_2
import l.d_2
import l.e_2
import m.N_2
import m.Q_2

class LayoutChangeListener(val mode: Int, val target: Any) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        when (mode) {
            0 -> {
                val activity = target as MainActivity
                // Wait for both width and height to be non-zero
                if (activity.appsTextView.width > 0 && activity.appsTextView.height > 0) {
                    activity.adjustAppsTextSize()
                    // Remove the listener to avoid repeated calls
                    activity.appsTextView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
            1 -> {
                val popup = target as e_2
                if (popup.a()) {
                    val infos = popup.v
                    // Only the first entry's a.M is checked, yet c() then runs on every entry. An
                    // empty list does nothing.
                    if (infos.size > 0 && !(infos[0] as d_2).a.M) {
                        val anchor: View? = popup.C
                        if (anchor != null && anchor.isShown()) {
                            for (info in infos) {
                                (info as d_2).a.c()
                            }
                        } else {
                            popup.dismiss()
                        }
                    }
                }
            }
            2 -> {
                val view = target as B_2
                if (view.a()) {
                    val gvl = view.v
                    if (!gvl.M) {
                        val anchor: View? = view.A
                        if (anchor != null && anchor.isShown()) {
                            gvl.c()
                        } else {
                            view.dismiss()
                        }
                    }
                }
            }
            3 -> {
                val dropDownListHelper = target as Q_2
                // The l call is skipped when internalPopup.a() is true, but the listener below is
                // removed in both cases.
                if (!dropDownListHelper.internalPopup.a()) {
                    val direction = dropDownListHelper.textDirection
                    val textAlignment = dropDownListHelper.textAlignment
                    dropDownListHelper.t.l(direction, textAlignment)
                }
                val observer = dropDownListHelper.viewTreeObserver
                // When the observer is null, this listener stays registered and runs again on the
                // next layout.
                if (observer != null) {
                    observer.removeOnGlobalLayoutListener(this)
                }
            }
            else -> {
                val view = target as N_2
                // getGlobalVisibleRect fills S and returns false when no part of U is visible. An
                // attached but fully clipped view is therefore dismissed as well.
                if (!view.U.isAttachedToWindow() || !view.U.getGlobalVisibleRect(view.S)) {
                    view.dismiss()
                    return
                }
                view.s()
                view.c()
            }
        }
    }
}
