package com.elrilix.whitelabel.widget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.extensions.getColor

/**
 * Button made of two texts side by side: a title and a count. The active button is filled with
 * the primary colour and shows white texts; an inactive one is white with primary-coloured texts.
 */
class TwoTextButtonView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * setTitle, setCount and setActive throw UninitializedPropertyAccessException until initView
     * has run.
     */
    private lateinit var tvTitle: TextView
    private lateinit var tvCount: TextView
    /**
     * This is 8dp in pixels, for example 16 px at density 2.0. It is used for the side padding and
     * the gap before the count.
     */
    private val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()

    /**
     * Builds the title and count views. It must run once before the other setters; the button
     * starts inactive with a count of 0.
     */
    fun initView() {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        isClickable = true
        setPadding(padding, 0, padding, 0)

        tvTitle = TextView(context)
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        tvTitle.maxLines = 2
        tvCount = TextView(context)
        tvCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvCount.setTypeface(tvCount.typeface, Typeface.BOLD)
        tvCount.setPadding(padding, 0, 0, 0)

        // Clearing the old children lets initView run again without doubling the texts. A second
        // run also resets the count to 0 and the button to inactive.
        removeAllViews()
        addView(tvTitle, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(tvCount, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // These come last because both setters write to the text views created above.
        setCount(0)
        setActive(false)
    }

    fun setTitle(title: String) {
        tvTitle.text = title
    }

    fun setCount(count: Int) {
        tvCount.text = count.toString()
    }

    fun setActive(active: Boolean) {
        // The selected state is set along with the colours, so state-list resources follow the
        // active flag.
        isSelected = active
        setBackgroundColor(getColor(if (active) R.color.colorPrimary else R.color.white))
        val textColor = getColor(if (active) R.color.white else R.color.colorPrimary)
        tvTitle.setTextColor(textColor)
        tvCount.setTextColor(textColor)
    }
}
