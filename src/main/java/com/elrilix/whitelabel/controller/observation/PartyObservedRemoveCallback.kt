package com.elrilix.whitelabel.controller.observation

/**
 * Clear-button callback of the party observed container: hands the entry of that row to the
 * card's partyObservedRemoveListener.
 */
class PartyObservedRemoveCallback(private val view: QuestionCardView) : (Int) -> Unit {
    override fun invoke(position: Int) {
        // Indexes the live answers list directly, entries flagged isDeleted included, so rows must
        // follow that full list.
        view.partyObservedRemoveListener(view.viewModel.partyObservedAnswers.value[position], position)
    }
}
