/*
 * Pads the view by the display cutout's safe insets, leaving the padding unchanged when there is
 * no cutout, and reports the system window insets as consumed.
 */
package app.hiddenapps

import android.view.View
import android.view.WindowInsets

class CutoutInsetsListener : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(
        v: View,
        insets: WindowInsets,
    ): WindowInsets {
        insets.displayCutout?.let { cutout ->
            v.setPadding(
                cutout.safeInsetLeft,
                cutout.safeInsetTop,
                cutout.safeInsetRight,
                cutout.safeInsetBottom,
            )
        }
        return insets.consumeSystemWindowInsets()
    }
}
