package com.elrilix.whitelabel.controller.observation

import com.elrilix.whitelabel.widget.QuestionCardContainer
import kotlin.properties.ObservableProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Delegate of QuestionCardView.expanded. A change animates the card's height through its
 * QuestionCardContainer, growing at once and shrinking after 200 ms as setupUIState does. When the
 * card has set expandedDelegateBlocked (its state stream already laid the change out), the change
 * is not animated and the flag is consumed.
 */
fun expandedObservable(initial: Boolean, view: QuestionCardView): ReadWriteProperty<QuestionCardView, Boolean> =
    object : ObservableProperty<Boolean>(initial) {
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            // Setting the same value does nothing and leaves the blocked flag as it is.
            if (oldValue == newValue) return
            if (view.expandedDelegateBlocked) {
                // Cleared before returning, so only the next change skips the animation.
                view.expandedDelegateBlocked = false
                return
            }
            (view.parent as? QuestionCardContainer)?.prepareForCardResize(if (newValue) 0L else 200L)
            view.requestLayout()
        }
    }
