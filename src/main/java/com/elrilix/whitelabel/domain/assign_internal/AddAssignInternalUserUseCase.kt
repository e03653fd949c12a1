/*
 * Ensures an internal user is assigned to an answer by loading the answer's assignee links and
 * then creating a link, reviving a soft-deleted one, or leaving an active one alone. A created or
 * revived link is written through the metadata helper with isDeleted cleared and a fresh dirtyAt,
 * and run returns whether anything was written.
 */
package com.elrilix.whitelabel.domain.assign_internal

import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.db.InAssignee2AnswerTable
import com.elrilix.whitelabel.domain.base.BaseUseCaseWithResult
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.InAssignee2Answer
import com.elrilix.whitelabel.model.InternalUser
import com.pushtorefresh.storio.sqlite.StorIOSQLite

/**
 * Adds a user to InAssignee2Answer list.
 */
class AddAssignInternalUserUseCase(val user: InternalUser, var answer: Answer, val db: StorIOSQLite, var dbMetadata: DbMetadataHelper) : BaseUseCaseWithResult<Boolean>() {
    /**
     * Loads the answer's assignee links, matched on both its local _id and its id, blocking the
     * calling thread.
     */
    private fun getInternalAssignees(): List<InAssignee2Answer> {
        return db.getListBlocking(InAssignee2Answer::class.java, InAssignee2AnswerTable.answerQuery(answer._id, answer.id))
    }

    override fun run(): Boolean {
        var inAssignee2Answer = getInternalAssignees().firstOrNull { it.user == user.id }
        val result: Boolean = when (inAssignee2Answer) {
            null -> {
                // user.id must be non-null when no link exists yet, or this throws.
                inAssignee2Answer = InAssignee2Answer(answer._id, answer.id, user.id!!, ISO8601Date())
                true
            }

            else -> {
                // An active link (isDeleted false or null) yields false, so nothing is written.
                inAssignee2Answer.isDeleted == true
            }
        }

        if (result) dbMetadata.putBlocking(inAssignee2Answer.apply { this.isDeleted = false; dirtyAt = System.currentTimeMillis() })
        return result
    }
}
