/*
 * Records a card's new and old expanded states with a change count.
 */
package com.elrilix.whitelabel.controller.observation

data class StateObservingTuple(
    val newState: QuestionCardView.ExpandedState,
    val oldState: QuestionCardView.ExpandedState,
    val changeCount: Int
)
