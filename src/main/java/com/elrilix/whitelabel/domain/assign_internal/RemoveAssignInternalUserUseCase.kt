/*
 * Unassigns an internal user from an answer by finding that user's assignee link and soft-deleting
 * it. The link is written back with isDeleted set to true and a new dirtyAt rather than being
 * removed. When the user has no link, nothing is written.
 */
package com.elrilix.whitelabel.domain.assign_internal

import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.db.InAssignee2AnswerTable
import com.elrilix.whitelabel.domain.base.BaseUseCase
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.InAssignee2Answer
import com.elrilix.whitelabel.model.InternalUser
import com.pushtorefresh.storio.sqlite.StorIOSQLite

/**
 * Removes a user from InAssignee2Answer list.
 */
class RemoveAssignInternalUserUseCase(val user: InternalUser, var answer: Answer, val db: StorIOSQLite, var dbMetadata: DbMetadataHelper) : BaseUseCase() {
    private fun getInternalAssignees(): List<InAssignee2Answer> {
        return db.getListBlocking(InAssignee2Answer::class.java, InAssignee2AnswerTable.answerQuery(answer._id, answer.id))
    }

    override fun run() {
        val inAssignee2Answer = getInternalAssignees().firstOrNull { it.user == user.id }
        val result: Boolean = when (inAssignee2Answer) {
            null -> {
                false
            }

            else -> {
                inAssignee2Answer.isDeleted = false
                true
            }
        }

        // The !! holds because result is true only in the branch where a link was found, and
        // isDeleted ends up true whatever was set before.
        if (result) dbMetadata.putBlocking(inAssignee2Answer!!.apply { this.isDeleted = true; dirtyAt = System.currentTimeMillis() })
    }
}
