/*
 * Shows a confirmation dialog for removing a corrective action from a question card. The dialog
 * text uses the configured display name for corrective actions. The analytics event is logged as
 * soon as the user asks to remove one.
 */
package com.elrilix.whitelabel.controller.observation

import com.elrilix.whitelabel.controller.ObservationController
import com.elrilix.whitelabel.extensions.showDialog
import com.elrilix.whitelabel.model.CorrectiveAction
import com.elrilix.whitelabel.viewmodel.ObservationViewModel

/**
 * Asks for confirmation, then removes the corrective action at the given row from the card's
 * answer.
 */
class CorrectiveActionRemoveListener(
    private val rootViewModel: ObservationViewModel,
    private val rootController: ObservationController,
    private val view: QuestionCardView
) : (CorrectiveAction, Int) -> Unit {
    override fun invoke(action: CorrectiveAction, position: Int) {
        // Logged before the dialog opens, so a removal that is then cancelled still counts as a
        // tap.
        rootViewModel.analytics.eventTapObservationRemoveCorrectiveAction(rootViewModel.category.id.toString())
        // On OK the row position, not the action, goes to the view model. The action argument is
        // used for nothing else here.
        rootController.showDialog(
            "Remove ${rootViewModel.config.correctiveActionDisplay}?",
            "Tap OK to confirm you wish to delete this ${rootViewModel.config.correctiveActionDisplay}.",
            "OK",
            { view.viewModel.removeCorrectiveAction(position) },
            "Cancel"
        )
    }
}
