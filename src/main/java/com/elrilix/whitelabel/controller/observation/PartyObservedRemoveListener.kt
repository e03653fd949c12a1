/*
 * Shows a confirmation dialog titled with the configured party observed label. On OK it removes
 * the row from the card's view model and then refreshes the suggestion list. On Cancel nothing
 * changes.
 */
package com.elrilix.whitelabel.controller.observation

import com.elrilix.whitelabel.controller.ObservationController
import com.elrilix.whitelabel.extensions.showDialog
import com.elrilix.whitelabel.model.PartyObservedAnswer
import com.elrilix.whitelabel.viewmodel.ObservationViewModel

/**
 * Asks for confirmation, then removes the party observed at the given row and unticks it in the
 * card's suggestion list.
 */
class PartyObservedRemoveListener(
    private val rootController: ObservationController,
    private val rootViewModel: ObservationViewModel,
    private val view: QuestionCardView
) : (PartyObservedAnswer, Int) -> Unit {
    override fun invoke(partyObserved: PartyObservedAnswer, position: Int) {
        rootController.showDialog(
            "Remove ${rootViewModel.config.partyObservedDisplay}?",
            "Tap OK to confirm you wish to delete this ${rootViewModel.config.partyObservedDisplay}.",
            "OK",
            {
                // Removed first, so both refreshes below read the updated answers.
                view.viewModel.removePartyObserved(position)
                // Ticks are rebuilt from the texts of the entries not marked deleted, so
                // suggestions are matched to answers by text.
                view.suggestionAdapter.updateCheckedSuggestionList(view.viewModel.partyObservedAnswers.value.filter { !it.isDeleted }.map { it.text })
                // Recomputes the suggestions with a null prefix, as no text is being typed here.
                view.updatePartyObservedSuggestions(view.viewModel.getSuggestionListStartWith(null))
            },
            "Cancel"
        )
    }
}
