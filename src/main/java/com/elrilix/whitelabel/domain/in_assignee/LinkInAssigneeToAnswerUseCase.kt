/*
 * Loads the assignee links for one answer and attaches those that are not deleted to it. The query
 * gets both the local row id and the external id, and the rows are then filtered again in memory
 * on either id before the deleted check.
 */
package com.elrilix.whitelabel.domain.in_assignee

import com.elrilix.whitelabel.db.InAssignee2AnswerTable
import com.elrilix.whitelabel.domain.base.BaseUseCase
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.InAssignee2Answer
import com.pushtorefresh.storio.sqlite.StorIOSQLite

class LinkInAssigneeToAnswerUseCase(
    val db: StorIOSQLite,
    private val answer: Answer
): BaseUseCase() {

    override fun run() {
        val assigneeAssocs =
            db.getListBlocking(
                InAssignee2Answer::class.java,
                InAssignee2AnswerTable.answerQuery(
                    answerId = answer._id,
                    externalAnswerId = answer.id
                )
            )
            .filter {
                (it.localAnswerId == answer._id) || (it.answerId == answer.id)
            }
            .filter { it.isDeleted == false }

        // This replaces whatever list the answer held before. An answer with no live links gets an
        // empty list.
        answer.internalAssignes = assigneeAssocs
    }
}
