/*
 * Builds an unsaved corrective action with an empty body, authored by the given user and linked to
 * the answer through both its _id and id; nothing is written to storage here.
 */
package com.elrilix.whitelabel.domain.db

import com.elrilix.whitelabel.domain.base.BaseUseCaseWithResult
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.Author
import com.elrilix.whitelabel.model.CorrectiveAction
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.User

class CorrectiveActionCreateUseCase(val me: User?,
                         var answer: Answer,
                         val isVisible: Boolean) : BaseUseCaseWithResult<CorrectiveAction>() {
    override fun run(): CorrectiveAction {
        // A null me throws at the !! before anything is built; createdAt and updatedAt come from
        // two separate clock reads.
        return CorrectiveAction(
                visible = isVisible,
                author = Author(id = me!!.id, userName = me.username, firstName = me.firstName, lastName = me.lastName, companyName = me.companyName),
                answerId = answer._id,
                answerApiId = answer.id,
                createdAt = ISO8601Date(System.currentTimeMillis()),
                updatedAt = ISO8601Date(System.currentTimeMillis()),
                body = "")
    }

}
