package com.elrilix.whitelabel.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * TextView laid over a menu icon to show a count. Its background is cleared, so the icon stays
 * visible around the text.
 */
class ClearTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        // Init runs after the superclass constructor has applied the theme and attrs, so any
        // background set there is cleared.
        background = null
    }
}
