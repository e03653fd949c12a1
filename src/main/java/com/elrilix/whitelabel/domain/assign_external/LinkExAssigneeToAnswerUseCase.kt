/*
 * Loads one answer's external assignee links with a blocking query and stores them on the answer.
 */
package com.elrilix.whitelabel.domain.assign_external

import com.elrilix.whitelabel.db.ExAssignee2AnswerTable
import com.elrilix.whitelabel.domain.base.BaseUseCase
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.ExAssignee2Answer
import com.pushtorefresh.storio.sqlite.StorIOSQLite

class LinkExAssigneeToAnswerUseCase(val db : StorIOSQLite, private val answer : Answer) : BaseUseCase(){

    override fun run() {
        // The results are filtered again by local or server answer id, and soft-deleted links are
        // dropped, so externalAssignes holds only active links.
        answer.externalAssignes = getListBlocking(db, ExAssignee2Answer::class.java,
                ExAssignee2AnswerTable.answerQuery(answer._id, answer.id))
                .filter{it.localAnswerId == answer._id || it.answerId == answer.id}
                .filter{!it.isDeleted}
    }
}
