/*
 * Orders ApplicationInfo objects by the label PackageManager gives them, ignoring case. Every
 * value of kind runs the same comparison, so kind never changes the order. Any other object type
 * throws ClassCastException.
 */
package app.hiddenapps

import android.content.pm.ApplicationInfo
import com.belvirio.quickphone.MainActivity

class AppLabelComparator(
    private val activity: MainActivity,
    private val kind: Int
) : Comparator<Any> {

    /**
     * Labels are looked up again on each call, so one sort asks PackageManager for labels many
     * times; e.g. "Maps" against "calendar" compares "maps" with "calendar" and returns a positive
     * value.
     */
    override fun compare(o1: Any, o2: Any): Int {

        when (kind) {

            0 -> {
                val a = activity.pm
                    .getApplicationLabel(o1 as ApplicationInfo)
                    .toString()
                    .lowercase()

                val b = activity.pm
                    .getApplicationLabel(o2 as ApplicationInfo)
                    .toString()
                    .lowercase()

                // Equal lowercased labels give 0, and a stable sort such as sortedWith keeps such
                // apps in their input order.
                return compareValues(a, b)
            }

            1 -> {
                val a = activity.pm
                    .getApplicationLabel(o1 as ApplicationInfo)
                    .toString()
                    .lowercase()

                val b = activity.pm
                    .getApplicationLabel(o2 as ApplicationInfo)
                    .toString()
                    .lowercase()

                return compareValues(a, b)
            }

            2 -> {
                val a = activity.pm
                    .getApplicationLabel(o1 as ApplicationInfo)
                    .toString()
                    .lowercase()

                val b = activity.pm
                    .getApplicationLabel(o2 as ApplicationInfo)
                    .toString()
                    .lowercase()

                return compareValues(a, b)
            }

            else -> {
                val a = activity.pm
                    .getApplicationLabel(o1 as ApplicationInfo)
                    .toString()
                    .lowercase()

                val b = activity.pm
                    .getApplicationLabel(o2 as ApplicationInfo)
                    .toString()
                    .lowercase()

                return compareValues(a, b)
            }
        }
    }
}
