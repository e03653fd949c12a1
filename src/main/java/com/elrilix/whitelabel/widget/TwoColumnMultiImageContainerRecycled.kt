package com.elrilix.whitelabel.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager

/**
 * MultiImageContainerRecycled that lays its images out in two columns. The callbacks of
 * setImagesWithOwner receive the position of the image in the list that was passed in.
 */
class TwoColumnMultiImageContainerRecycled @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : MultiImageContainerRecycled(context, attrs, defStyleAttr) {

    init {
        // Set after the parent's constructor has run. Two spans put the images two per row, filled
        // left to right.
        layoutManager = GridLayoutManager(context, 2)
    }
}
