// Stand-in for Material's SearchView, holding the clear button y that SearchTextWatcher mode 2 shows.
package com.google.android.material.search

import android.content.Context
import android.view.View
import android.widget.FrameLayout

class SearchView(context: Context) : FrameLayout(context) {
    @JvmField val y = View(context)
}
