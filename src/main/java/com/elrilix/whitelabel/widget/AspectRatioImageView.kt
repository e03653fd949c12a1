/*
 * An image view sized by a "width:height" ratio read from its own styled attribute. The measuring
 * works as in the frame-layout variant: width first, height only when the width is unspecified.
 */
package com.elrilix.whitelabel.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import com.elrilix.whitelabel.R

class AspectRatioImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ImageView(context, attrs, defStyleAttr) {


    private var aspectRatio = 1f

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView)
        // Falls back to a square when the attribute is absent.
        val aspectRatio = typedArray.getString(0)?: "1:1"
        val splitValues = aspectRatio.splitToSequence(":")
        // For "4:3" this gives about 1.33, and toFloat throws if either side is not a number.
        this.aspectRatio = splitValues.first().toFloat() / splitValues.last().toFloat()
        typedArray.recycle()
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        var width: Int
        var height: Int

        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec)
            // At 4:3, a width of 400px gives a height of 300; the fraction is cut off by toInt.
            height = (width / aspectRatio).toInt()
        } else {
            height = MeasureSpec.getSize(heightMeasureSpec)
            width = (height * aspectRatio).toInt()
        }

        // Both specs are exact, so the image is laid out in the computed box whatever the
        // drawable's own size.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }
}
