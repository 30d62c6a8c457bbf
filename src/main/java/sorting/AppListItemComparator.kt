/*
 * Lower-cases both labels before comparing, so "apple" sorts before "Banana" even though 'B'
 * precedes 'a' in raw order; kind does not affect the order.
 */
package sorting

import app.hiddenapps.AppListItem

/**
 * Orders list entries by label ignoring case, as AppLabelComparator does for apps; every kind
 * sorts the same way.
 */
class AppListItemComparator(private val kind: Int) : Comparator<AppListItem> {
    override fun compare(o1: AppListItem, o2: AppListItem): Int =
        compareValues(o1.label.lowercase(), o2.label.lowercase())
}
