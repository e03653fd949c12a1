/*
 * Draws a circular progress indicator: a full background ring with a thinner arc on top whose
 * sweep follows progress. onMeasure picks one edge length from the measure specs and derives both
 * stroke widths and the shared arc rectangle from it, so nothing sensible is drawn before a
 * measure pass. onDraw reuses one Paint for both arcs. Progress and both colors are saved to a
 * Bundle and restored from it.
 */
package com.elrilix.whitelabel.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.extensions.getColor
import kotlin.math.min

class CircularProgressBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Both stroke widths stay 0 until onMeasure derives them from the view size.
     */
    private var progressStroke: Float = 0f
    private var backgroundStroke: Float = 0f
    private var backgroundCircleColor: Int
    private val rectF = RectF()
    private val paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    private var progressColor: Int
    /**
     * Read as a fraction of a full turn: 0 draws no arc, 0.5 a half circle and 1 a full ring;
     * every assignment redraws.
     */
    var progress: Float = 0F
        set(value) {
            field = value
            invalidate()
        }

    init {
        backgroundCircleColor = Color.WHITE
        progressColor = getColor(R.color.colorAccent)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)

        val widthMeasureSize = if (widthMode != View.MeasureSpec.UNSPECIFIED) {
            View.MeasureSpec.getSize(widthMeasureSpec)
        } else {
            Integer.MAX_VALUE
        }

        val heightMeasureSize = if (heightMode != View.MeasureSpec.UNSPECIFIED) {
            View.MeasureSpec.getSize(heightMeasureSpec)
        } else {
            Integer.MAX_VALUE
        }

        // A zero size on one axis borrows the other, so a view given zero width is still sized by
        // its height.
        val maxWidth = if (widthMeasureSize != 0) {
            widthMeasureSize
        } else {
            heightMeasureSize
        }

        val maxHeight = if (heightMeasureSize != 0) {
            heightMeasureSize
        } else {
            maxWidth
        }

        // Example: width AT_MOST 300 with height UNSPECIFIED gives min(300, MAX_VALUE) = 300, a
        // background stroke of about 27.3 and a progress stroke of about 17.6.
        val size = min(maxWidth, maxHeight)

        val sizeFloat = size.toFloat()
        backgroundStroke = sizeFloat / 11f
        progressStroke = sizeFloat / 17f

        // A stroke is centred on its path, so insetting by half the thicker stroke keeps the ring
        // inside the view; at size 300 the rectangle spans about 13.6 to 286.4.
        val half = backgroundStroke / 2f
        rectF.set(half, half, sizeFloat - half, sizeFloat - half)
        val spec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
        setMeasuredDimension(spec, spec)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // On a Canvas 270 degrees is the top and arcs sweep clockwise, so progress 0.25 draws from
        // 12 to 3 o'clock.
        val sweepAngle = 360f * progress

        paint.color = backgroundCircleColor
        paint.strokeWidth = backgroundStroke
        canvas.drawArc(rectF, 270f, 360f, false, paint)

        paint.color = progressColor
        paint.strokeWidth = progressStroke
        canvas.drawArc(rectF, 270f, sweepAngle, false, paint)
    }

    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        bundle.putParcelable(KEY_INSTANCE_STATE, super.onSaveInstanceState())
        bundle.putInt(KEY_PROGRESS_COLOR, progressColor)
        bundle.putInt(KEY_BACKGROUND_CIRCLE_COLOR, backgroundCircleColor)
        bundle.putFloat(KEY_PROGRESS, progress)
        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        if (state is Bundle) {
            // Colors are restored before progress, whose setter invalidates, so the redraw already
            // uses the saved colors.
            progressColor = state.getInt(KEY_PROGRESS_COLOR)
            backgroundCircleColor = state.getInt(KEY_BACKGROUND_CIRCLE_COLOR)
            progress = state.getFloat(KEY_PROGRESS)
            super.onRestoreInstanceState(state.getParcelable(KEY_INSTANCE_STATE))
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    companion object {
        private const val KEY_INSTANCE_STATE = "CircularProgressBar.savedInstance"
        private const val KEY_PROGRESS_COLOR = "CircularProgressBar.progressColor"
        private const val KEY_BACKGROUND_CIRCLE_COLOR = "CircularProgressBar.backgroundCircleColor"
        private const val KEY_PROGRESS = "CircularProgressBar.progress"
    }
}
