/*
 * A GIF image view that calls the setAppColor extension in every constructor, so each way of
 * creating it gets the same setup.
 */
package com.elrilix.whitelabel.widget

import android.content.Context
import android.util.AttributeSet
import com.elrilix.whitelabel.extensions.setAppColor
import pl.droidsonroids.gif.GifImageView

class CCSProgressView : GifImageView {

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initView()
    }

    /**
     * Shared by all three constructors, so inflation and code creation behave alike.
     */
    private fun initView() {
        this.setAppColor()
    }

}
