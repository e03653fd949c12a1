/*
 * Builds fixed 500 ms property animations with eased curves: a cross-slide between two views, a
 * drop-down slide and fade, and a half-turn of an arrow. Each function sets up an AnimatorSet,
 * wraps each ObjectAnimator with Glider so the named easing curve replaces the default
 * interpolation, then starts it. Listeners make views visible for the run and set their final
 * visibility at the end. The extension functions only forward their receiver as the first view.
 */
package com.elrilix.whitelabel.util

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import com.daimajia.easing.Glider
import com.daimajia.easing.Skill

fun animateViewToView(firstView: View?, secondView: View?, viewIsVisible: Boolean) {
    val animation = AnimatorSet()

    val firstAlpha = if (viewIsVisible) 0f else 1f
    val secondAlpha = if (viewIsVisible) 1f else 0f
    // With viewIsVisible true, the first view slides in from -720 px to 0 and fades in, while the
    // second slides from 0 to 720 and fades out. false runs the mirror image.
    val firstXOffset = if (viewIsVisible) -720f else 0f
    val secondXOffset = if (viewIsVisible) 0f else 720f
    val finalFirstXOffset = if (viewIsVisible) 0f else -720f
    val finalSecondXOffset = if (viewIsVisible) 720f else 0f
    val firstEase = if (viewIsVisible) Skill.ElasticEaseOut else Skill.ElasticEaseIn
    val secondEase = if (viewIsVisible) Skill.ElasticEaseIn else Skill.ElasticEaseOut

    animation.playTogether(
        Glider.glide(Skill.Linear, 500f, ObjectAnimator.ofFloat(firstView, "alpha", firstAlpha, secondAlpha)),
        Glider.glide(firstEase, 500f, ObjectAnimator.ofFloat(firstView, "translationX", firstXOffset, finalFirstXOffset)),
        Glider.glide(Skill.Linear, 500f, ObjectAnimator.ofFloat(secondView, "alpha", secondAlpha, firstAlpha)),
        Glider.glide(secondEase, 500f, ObjectAnimator.ofFloat(secondView, "translationX", secondXOffset, finalSecondXOffset))
    )

    animation.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            // Both views are shown at the start so the outgoing one stays visible while it slides
            // away.
            firstView!!.visibility = View.VISIBLE
            secondView!!.visibility = View.VISIBLE
        }

        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            firstView!!.visibility = if (viewIsVisible) View.VISIBLE else View.GONE
            secondView!!.visibility = if (viewIsVisible) View.GONE else View.VISIBLE
        }
    })

    animation.duration = 500
    animation.start()
}

fun animateDropDown(view: View?, isOpened: Boolean) {
    val animation = AnimatorSet()

    val firstAlpha = if (isOpened) 1f else 0f
    val secondAlpha = if (isOpened) 0f else 1f
    // isOpened describes the state before the call. true slides the view from 0 up to -100 while
    // fading from 1 to 0, then hides it. false does the reverse and leaves the view visible.
    val firstYOffset = if (isOpened) 0f else -100f
    val secondYOffset = if (isOpened) -100f else 0f
    val firstYEase = if (isOpened) Skill.BackEaseIn else Skill.BackEaseOut

    animation.playTogether(
        Glider.glide(firstYEase, 500f, ObjectAnimator.ofFloat(view, "translationY", firstYOffset, secondYOffset)),
        Glider.glide(Skill.Linear, 500f, ObjectAnimator.ofFloat(view, "alpha", firstAlpha, secondAlpha))
    )

    animation.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            view!!.visibility = View.VISIBLE
        }

        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            view!!.visibility = if (isOpened) View.GONE else View.VISIBLE
        }
    })

    animation.duration = 500
    animation.start()
}

/**
 * The JVM names keep these extensions apart from the top-level functions, which would otherwise
 * compile to the same static signature.
 */
@JvmName("animateViewToViewFrom")
fun View?.animateViewToView(secondView: View?, viewIsVisible: Boolean) = animateViewToView(this, secondView, viewIsVisible)

@JvmName("animateDropDownOf")
fun View?.animateDropDown(isOpened: Boolean) = animateDropDown(this, isOpened)

@JvmName("animateDropDownArrowOf")
fun View?.animateDropDownArrow(isOpened: Boolean) = animateDropDownArrow(this, isOpened)

fun animateDropDownArrow(view: View?, isOpened: Boolean) {
    val animation = AnimatorSet()

    // These values are rotation degrees: an opened arrow turns from 180 back to 0, and a closed
    // one from 0 to 180.
    val firstAlpha = if (isOpened) 180f else 0f
    val secondAlpha = if (isOpened) 0f else 180f
    val firstYEase = if (isOpened) Skill.BackEaseIn else Skill.BackEaseOut

    animation.playTogether(
        Glider.glide(firstYEase, 500f, ObjectAnimator.ofFloat(view, "rotation", firstAlpha, secondAlpha))
    )

    animation.duration = 500
    animation.start()
}
