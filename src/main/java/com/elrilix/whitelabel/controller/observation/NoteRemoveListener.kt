/*
 * Logs a remove-note analytics event tagged with the category id before asking, so cancelled
 * requests are counted too. It then shows a dialog whose OK action removes the note by row index
 * through the card's view model.
 */
package com.elrilix.whitelabel.controller.observation

import com.elrilix.whitelabel.controller.ObservationController
import com.elrilix.whitelabel.extensions.showDialog
import com.elrilix.whitelabel.model.Note
import com.elrilix.whitelabel.viewmodel.ObservationViewModel

/**
 * Asks for confirmation, then removes the note at the given row from the card's answer.
 */
class NoteRemoveListener(
    private val rootViewModel: ObservationViewModel,
    private val rootController: ObservationController,
    private val view: QuestionCardView
) : (Note, Int) -> Unit {
    override fun invoke(note: Note, position: Int) {
        rootViewModel.analytics.eventTapObservationRemoveNote(rootViewModel.category.id.toString())
        // The index is captured now but used only when OK is tapped, so the list must not shift in
        // between.
        rootController.showDialog(
            "Remove ${rootViewModel.config.noteDisplay}?",
            "Tap OK to confirm you wish to delete this ${rootViewModel.config.noteDisplay}.",
            "OK",
            { view.viewModel.removeNote(position) },
            "Cancel"
        )
    }
}
