package com.elrilix.whitelabel.widget

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.RecyclerView

/**
 * Adds a variable you can query for how much the view has scrolled.
 */
class ScrollOffsetRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    /**
     * Running total of vertical scroll since creation. Horizontal scroll is ignored.
     */
    var currentScrollOffset = 0

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)

        currentScrollOffset += dy
    }
}
