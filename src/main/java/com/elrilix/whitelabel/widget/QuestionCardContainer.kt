package com.elrilix.whitelabel.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout

import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.observation.QuestionCardView

/**
 * Wraps a single child with id card. It animates its own height from the previous measured height
 * to the new one.
 */
class QuestionCardContainer @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    companion object {
        private const val BLOCK_ANIMATION_SIZE = 4096
    }

    var animatingChildSize: Boolean = false
    var animatedHeight: Int? = null
    var animationDelay: Long = 0L

    /**
     * Each offset is the card's margin plus this view's own padding on that side.
     */
    val leftOffset: Int
        get() {
            val lp = findViewById<QuestionCardView>(R.id.card).layoutParams as LayoutParams
            return lp.leftMargin + paddingLeft
        }
    val topOffset: Int
        get() {
            val lp = findViewById<QuestionCardView>(R.id.card).layoutParams as LayoutParams
            return lp.topMargin + paddingTop
        }
    val rightOffset: Int
        get() {
            val lp = findViewById<QuestionCardView>(R.id.card).layoutParams as LayoutParams
            return lp.rightMargin + paddingRight
        }
    val bottomOffset: Int
        get() {
            val lp = findViewById<QuestionCardView>(R.id.card).layoutParams as LayoutParams
            return lp.bottomMargin + paddingBottom
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Ignoring the padding of this view is important for getting a good animation
        // to work correctly. This is because we need this view to be a specific size
        // to do our resize animation. if those extra internal paddings were included
        // it would be harder to get the desired animation, and we would have to
        // account for them.

        measureChildWithMargins(findViewById<QuestionCardView>(R.id.card), widthMeasureSpec, 0, heightMeasureSpec, 0)

        // The reported size is the card plus its margins and this view's padding, whatever spec
        // this view was given.
        val finalWidth = findViewById<QuestionCardView>(R.id.card).measuredWidth + leftOffset + rightOffset
        val finalHeight = findViewById<QuestionCardView>(R.id.card).measuredHeight + topOffset + bottomOffset

        // The magic number for disabling this thing being used, is if you command it to have a size of 4096 (or above).
        if (finalHeight >= BLOCK_ANIMATION_SIZE || measuredHeight >= BLOCK_ANIMATION_SIZE) animatingChildSize = false

        if (animatingChildSize) {
            // measuredHeight still holds the previous pass's value here, so the first frame keeps
            // the old height.
            setMeasuredDimension(
                finalWidth,
                measuredHeight
            )

            // The flag is cleared before the animator starts, so its own requestLayout calls do
            // not start another animation.
            animatingChildSize = false

            val heightAnimator = ValueAnimator.ofInt(measuredHeight, finalHeight)
            heightAnimator.addUpdateListener { updatedAnimation: ValueAnimator ->
                animatedHeight = updatedAnimation.animatedValue as Int
                requestLayout()
            }
            heightAnimator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Clearing the value on end or cancel makes later measures use the real card
                    // height.
                    animatedHeight = null
                }

                override fun onAnimationCancel(animation: Animator) {
                    animatedHeight = null
                }
            })
            heightAnimator.interpolator = AccelerateDecelerateInterpolator()
            heightAnimator.startDelay = animationDelay

            heightAnimator.start()
        } else {
            if (animatedHeight != null) {
                setMeasuredDimension(finalWidth, animatedHeight!!)
            } else {
                setMeasuredDimension(finalWidth, finalHeight)
            }
        }
    }

    /**
     * This method should be called before this View is laid out. It will cause the card's height to be interpolated
     * from whatever layout sized it had before, to what it currently has
     */
    fun prepareForCardResize(delay: Long) {
        // Also clears a leftover animated height, so measuring starts from the last laid-out
        // height.
        animatingChildSize = true
        animatedHeight = null
        animationDelay = delay
    }

    /**
     * This method should be called after prepareForCardResize is called, but before this view is laid out or measured,
     * to cause that animation to be cancelled.
     *
     * This is useful for things like the card calling this same view for a layout change in a different child.
     */
    fun disableCardResize() {
        animatingChildSize = false
    }
}
