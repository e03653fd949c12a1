/*
 * Links assignees to many answers at once. A single blocking query fetches the links for all the
 * given answers, and then each answer receives the rows that match it. Answers with null ids add
 * nothing to the query lists, and the rows are kept whatever their deleted flag.
 */
package com.elrilix.whitelabel.domain.in_assignee

import com.elrilix.whitelabel.db.InAssignee2AnswerTable
import com.elrilix.whitelabel.domain.base.BaseUseCase
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.InAssignee2Answer
import com.pushtorefresh.storio.sqlite.StorIOSQLite

class LinkInAssigneeToAnswersUseCase(
    val db: StorIOSQLite,
    private val answers: List<Answer>
) : BaseUseCase() {
    override fun run() {
        val ids =
            db
                .getListBlocking(
                    InAssignee2Answer::class.java,
                    InAssignee2AnswerTable.answerQuery(
                        answerIds = answers.filter { it._id != null }.map { it._id!! },
                        externalAnswerIds = answers.filter { it.id != null }.map { it.id!! },
                    )
                )

        answers.forEach { answer ->

            val assoces = ids.filter {
                (it.localAnswerId != null && answer._id != null && it.localAnswerId == answer._id) ||
                        (it.answerId != null && answer.id != null && it.answerId == answer.id)
            }

            // Every answer is assigned a list, which is empty if no row matched.
            answer.internalAssignes = assoces
        }
    }
}
