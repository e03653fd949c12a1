/*
 * Animates a horizontal row between a collapsed look and an expanded look whenever expanded is
 * set. Each change cancels the previous animator sets and starts two new ones. One tweens the side
 * margins, background colour and text colour; the other fades the create and edit buttons, which
 * are made visible before they fade in and gone after they fade out. The child views are looked up
 * by id on first use, so they must be in the layout by then.
 */
package com.elrilix.whitelabel.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import butterknife.bindView
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.extensions.getColor
import kotlin.properties.Delegates

class ExpandableProjectView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Collapsed look: 80dp side margins, for example 160px at density 2.
     */
    internal val collapseState by lazy {
        ExpandCollapseState(
                margins = (80 * resources.displayMetrics.density).toInt(),
                color = getColor(R.color.projectItemCollapsedBackground),
                textColor = getColor(R.color.projectItemCollapsedText)
        )
    }

    internal val expandedState by lazy {
        ExpandCollapseState(
                margins = (16 * resources.displayMetrics.density).toInt(),
                color = getColor(R.color.colorAccent),
                textColor = 0xffffffff.toInt()
        )
    }

    /**
     * Setting the value it already has runs with zero durations and delays, which jumps straight
     * to that state's look.
     */
    var expanded: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        val collapsing = oldValue == true && newValue == false
        val expanding = oldValue == false && newValue == true

        val marginDurationMs = if (collapsing || expanding) 300L else 0L
        // When collapsing, the margins wait 60ms before they start to widen.
        val marginDelayMs = if (collapsing && !newValue) 60L else 0L


        val colorDurationMs = if (collapsing || expanding) 100L else 0L
        // These two values time the button fade set; the background and text colours run in the
        // margin set with its 300ms.
        val colorDelayMs = if (expanding && newValue) 280L else 0L


        // On false to false, oldState is expandedState and newState is collapseState, so the
        // zero-length run still ends on the collapsed values.
        val oldState = if (newValue) collapseState else expandedState
        val newState = if (newValue) expandedState else collapseState
        val marginAnimator = ValueAnimator.ofInt(oldState.margins, newState.margins)
            .apply {
                addUpdateListener {
                    // Assumes the parent hands out MarginLayoutParams. Assigning layoutParams
                    // again makes the new margins take effect, and the right margin copies the
                    // left.
                    val mLp = layoutParams as MarginLayoutParams
                    mLp.leftMargin = it.animatedValue as Int
                    mLp.rightMargin = mLp.leftMargin
                    layoutParams = mLp
                }
            }

        val colorAnimator = ValueAnimator.ofInt(oldState.color, newState.color).apply {
            // Without ArgbEvaluator, ofInt would interpolate the packed colour ints as plain
            // numbers and not channel by channel.
            setEvaluator(ArgbEvaluator())
            addUpdateListener {
                setBackgroundColor(it.animatedValue as Int)
            }
        }

        val textColorAnimator = ValueAnimator.ofInt(oldState.textColor, newState.textColor).apply {
            setEvaluator(ArgbEvaluator())
            addUpdateListener {
                textView.setTextColor(it.animatedValue as Int)
            }
        }


        // A change before the last animations have run stops them and the pending show, so the
        // view follows the newest state.
        animators.forEach { it.cancel() }
        removeCallbacks(showButtons)
        val expandAnimatorSet = AnimatorSet().apply {
            duration = marginDurationMs
            startDelay = marginDelayMs
            playTogether(marginAnimator, colorAnimator, textColorAnimator)
            start()
        }


        val alphaAnimatorSet = AnimatorSet().apply {
            duration = colorDurationMs
            startDelay = colorDelayMs
            // With only one value, each ObjectAnimator starts from the button's current alpha, so
            // a fade that was cancelled resumes from where it stopped.
            playTogether(
                    ObjectAnimator.ofFloat(btnCreate, View.ALPHA,
                            *floatArrayOf(if (newValue) 1f else 0f)),
                    ObjectAnimator.ofFloat(btnEdit, View.ALPHA,
                            *floatArrayOf(if (newValue) 1f else 0f))
            )
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    if (newValue) {
                        // Shows the buttons after the set's startDelay, which is 280ms on an
                        // expand.
                        postDelayed(showButtons, startDelay)
                    }
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (!newValue) {
                        // The buttons are hidden only once the fade-out ends, so they keep their
                        // place while they fade.
                        btnCreate.visibility = View.GONE
                        btnEdit.visibility = View.GONE
                    }
                }
            })
            start()
        }
        animators = listOf(expandAnimatorSet, alphaAnimatorSet)

    }

    /**
     * The sets that were started last, kept so the next change can cancel them.
     */
    private var animators = listOf<AnimatorSet>()

    /**
     * The expanded observer reads this, but the observer only runs after construction, so
     * declaring it below the delegate does no harm.
     */
    private val showButtons = Runnable {
        btnCreate.visibility = View.VISIBLE
        btnEdit.visibility = View.VISIBLE
    }


    init {
        orientation = LinearLayout.HORIZONTAL
    }

    internal data class ExpandCollapseState(val margins: Int, val color: Int, val textColor: Int)

    internal val textView: TextView by bindView(com.elrilix.woodframing.R.id.textView)

    internal val btnCreate: Button by bindView(com.elrilix.woodframing.R.id.btnCreate)

    internal val btnEdit: Button by bindView(com.elrilix.woodframing.R.id.btnEdit)

}
