/*
 * Shows a title row with an arrow drawn at its right edge, and a detail text below it that each
 * tap shows or hides. A tap flips expanded, whose observer sets the detail's visibility. onMeasure
 * places the arrow in the title band, and onDraw turns the arrow by a different angle for each
 * state.
 */
package com.elrilix.whitelabel.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.RotateDrawable
import android.text.util.Linkify
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.elrilix.whitelabel.R
import kotlin.properties.Delegates

class ExpandableLabel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    private val tvTitle = TextView(context)
    private val tvDetail = TextView(context)
    private val arrow: Drawable?
    private val arrowRect = Rect()
    /**
     * The title view gets this height minus both paddings, 36dp at 8dp padding. Added to the 8dp
     * top padding, that centres the title at 26dp, the same centre the arrow rect uses.
     */
    private val titleHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52f, resources.displayMetrics).toInt()
    private val arrowHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics).toInt()
    private val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()

    var expanded: Boolean by Delegates.observable(false) { _, _, newValue ->
        tvDetail.visibility = if (newValue) View.VISIBLE else View.GONE
    }

    init {
        RotateDrawable()
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(0xFFFFFFFF.toInt())
        tvTitle.setTextColor(0xFF555555.toInt())
        tvTitle.gravity = Gravity.CENTER_VERTICAL
        tvDetail.setTextColor(0xFF000000.toInt())
        tvDetail.visibility = View.GONE
        tvDetail.autoLinkMask = Linkify.WEB_URLS
        tvDetail.setPadding(0, padding, 0, 0)
        arrow = ContextCompat.getDrawable(context, R.drawable.ic_arrow_drop_right_black_24dp)


        val ta = context.obtainStyledAttributes(attrs, R.styleable.ExpandableLabel)
        // Index 0 is the first attribute of the ExpandableLabel styleable; if it is missing, the
        // title is empty.
        tvTitle.text = ta.getString(0) ?: ""
        ta.recycle()

        setPadding(padding, padding, padding, padding)
        addView(tvTitle, LayoutParams(LayoutParams.WRAP_CONTENT, titleHeight - padding - padding))
        addView(tvDetail)
        setOnClickListener {
            expanded = !expanded
        }
    }

    fun click() {
        expanded = !expanded
    }

    /**
     * Because autoLinkMask is set, web URLs become links when the text is set; the getter returns
     * the text without those spans.
     */
    var detailText: String
        get() = tvDetail.text.toString()
        set(text) {
            tvDetail.text = text
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // With measuredWidth 400px at density 1 this gives 368,14,392,38: a 24px square 8px from
        // the right edge, centred at y=26 in the 52px title band.
        arrowRect.set(measuredWidth - arrowHeight - padding,
                (titleHeight - arrowHeight) / 2,
                measuredWidth - padding,
                (titleHeight + arrowHeight) / 2)
        arrow?.bounds = arrowRect
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The arrow is drawn turned 90 degrees while collapsed and 270 while expanded, about its
        // own centre.
        val angle = if (expanded) 270f else 90f
        canvas?.rotate(angle, arrowRect.exactCenterX(), arrowRect.exactCenterY())
        arrow?.draw(canvas!!)
        // Turns the canvas back so that it is left as it was.
        canvas?.rotate(-angle, arrowRect.exactCenterX(), arrowRect.exactCenterY())
    }


}
