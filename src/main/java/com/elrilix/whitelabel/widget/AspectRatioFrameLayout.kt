/*
 * A frame layout whose size follows a "width:height" ratio from its styled attribute. The width
 * drives the height unless the width is unspecified, and both derived sizes are passed down as
 * exact measure specs.
 */
package com.elrilix.whitelabel.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.elrilix.whitelabel.R

class AspectRatioFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {


    private var aspectRatio = 1f

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioFrameLayout)
        // Index 0 is the first attribute of the styleable, and "1:1" is used when it is not set.
        val aspectRatio = typedArray.getString(0)?: "1:1"
        val splitValues = aspectRatio.splitToSequence(":")
        // "16:9" splits into 16 and 9, giving about 1.78.
        this.aspectRatio = splitValues.first().toFloat() / splitValues.last().toFloat()
        typedArray.recycle()
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        var width: Int
        var height: Int

        // A bounded or exact width wins: at 16:9, a width of 320px gives a height of 180.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec)
            height = (width / aspectRatio).toInt()
        } else {
            // The height drives only when the width is unspecified: at 16:9, a height of 90px
            // gives a width of 160.
            height = MeasureSpec.getSize(heightMeasureSpec)
            width = (height * aspectRatio).toInt()
        }

        // Both sizes are forced EXACTLY, so the superclass and the children measure against the
        // derived box.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }
}
