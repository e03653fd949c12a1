package com.elrilix.whitelabel.controller.observation

import com.elrilix.whitelabel.model.GeneralAssigned

/**
 * Clear-button callback of the assignees container: hands the assignee of that row, from the
 * list the container was filled with, to the card's assigneeRemoveListener.
 */
class AssigneeRowRemoveCallback(private val view: QuestionCardView, private val assigned: List<GeneralAssigned>) : (Int) -> Unit {
    /**
     * position indexes the list passed at construction, so a refilled container needs a new
     * callback.
     */
    override fun invoke(position: Int) {
        view.assigneeRemoveListener(assigned[position])
    }
}
