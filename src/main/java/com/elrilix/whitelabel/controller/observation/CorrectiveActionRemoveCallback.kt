package com.elrilix.whitelabel.controller.observation

/**
 * Clear-button callback of the corrective actions container: hands the action of that row to the
 * card's correctiveActionRemoveListener.
 */
class CorrectiveActionRemoveCallback(private val view: QuestionCardView) : (Int) -> Unit {
    /**
     * Reads the current list at tap time; position must still be in range for it.
     */
    override fun invoke(position: Int) {
        view.correctiveActionRemoveListener(view.viewModel.correctiveActions.value[position], position)
    }
}
