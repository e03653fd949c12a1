/*
 * Builds an unsaved note with an empty body, authored by the given user and linked to the answer
 * through its _id and id; no storage write happens here.
 */
package com.elrilix.whitelabel.domain.db

import com.elrilix.whitelabel.domain.base.BaseUseCaseWithResult
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.Author
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.Note
import com.elrilix.whitelabel.model.User

class NoteCreateUseCase(val me: User?,
                         var answer: Answer,
                         val isVisible: Boolean) : BaseUseCaseWithResult<Note>() {
    override fun run(): Note {
        // A null me throws at the !! before construction; createdAt and updatedAt use two separate
        // clock reads.
        return Note(
                visible = isVisible,
                author = Author(id = me!!.id, userName = me.username, firstName = me.firstName, lastName = me.lastName, companyName = me.companyName),
                answerId = answer._id,
                answerApiId = answer.id,
                createdAt = ISO8601Date(System.currentTimeMillis()),
                updatedAt = ISO8601Date(System.currentTimeMillis()),
                body = "")
    }

}
