/*
 * Builds a new, unsaved PartyObservedAnswer for the given answer, with the current user as author
 * and the current time as its timestamps; nothing is written to the database here.
 */
package com.elrilix.whitelabel.domain.db

import com.elrilix.whitelabel.domain.base.BaseUseCaseWithResult
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.Author
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.PartyObservedAnswer
import com.elrilix.whitelabel.model.User

class PartyObservedAnswerCreateUseCase(
    val me: User?,
    var answer: Answer, val isVisible: Boolean
) : BaseUseCaseWithResult<PartyObservedAnswer>() {

    override fun run(): PartyObservedAnswer {
        // The constructor accepts a null user, but run throws a NullPointerException if me is
        // null.
        val me = this.me!!
        // Both the local _id and the server id of the answer are passed, along with the user's
        // client id; each date argument reads the clock on its own.
        return PartyObservedAnswer(
            null,
            null,
            null,
            isVisible,
            null,
            Author(me.id, me.username, me.firstName, me.lastName, me.companyName),
            me.client.id,
            answer._id,
            answer.id,
            null,
            false,
            ISO8601Date(System.currentTimeMillis()),
            ISO8601Date(System.currentTimeMillis()),
            ""
        )
    }
}
