/*
 * Fills externalAssignes on every answer in a list from one blocking query over all their ids,
 * then splits the results out per answer.
 */
package com.elrilix.whitelabel.domain.assign_external

import com.elrilix.whitelabel.db.ExAssignee2AnswerTable
import com.elrilix.whitelabel.domain.base.BaseUseCase
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.ExAssignee2Answer
import com.pushtorefresh.storio.sqlite.StorIOSQLite

class LinkExAssigneeToAnswersUseCase(val db : StorIOSQLite, private val answers : List<Answer>) : BaseUseCase(){

    override fun run() {
        // mapNotNull skips answers that lack a local or server id, so the two id lists can differ
        // in length or be empty.
        val externalAssignees = getListBlocking(db, ExAssignee2Answer::class.java,
                ExAssignee2AnswerTable.answerQuery(answers.mapNotNull{it._id}, answers.mapNotNull { it.id }))
        for(answer in answers) {
            // Each link matches on a non-null local or server answer id. Unlike the single-answer
            // form, this step keeps soft-deleted links.
            answer.externalAssignes = externalAssignees.filter{
                (it.localAnswerId != null && it.localAnswerId == answer._id) ||
                        (it.answerId != null && it.answerId == answer.id)}
        }
    }
}
