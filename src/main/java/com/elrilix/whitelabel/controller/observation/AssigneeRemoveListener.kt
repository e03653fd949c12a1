/*
 * Shows a confirmation dialog for removing an assignee from a question card. Nothing changes
 * unless the user confirms.
 */
package com.elrilix.whitelabel.controller.observation

import com.elrilix.whitelabel.controller.ObservationController
import com.elrilix.whitelabel.extensions.showDialog
import com.elrilix.whitelabel.model.GeneralAssigned

/**
 * Asks for confirmation, then unassigns the internal or external assignee from the card's answer.
 */
class AssigneeRemoveListener(
    private val rootController: ObservationController,
    private val view: QuestionCardView
) : (GeneralAssigned) -> Unit {
    /**
     * Cancel only closes the dialog. OK passes the same assignee object to the card's view model,
     * which does the removal.
     */
    override fun invoke(assignee: GeneralAssigned) {
        rootController.showDialog(
            "Remove Assignee?",
            "Are you sure you want to remove this assignee?",
            "OK",
            { view.viewModel.onAssigneeRemoved(assignee) },
            "Cancel"
        )
    }
}
