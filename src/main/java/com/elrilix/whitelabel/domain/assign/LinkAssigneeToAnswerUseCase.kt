/*
 * Runs two linking use cases on one answer, the internal-assignee one first and then the
 * external-assignee one, both using the caller's database. The external step blocks and fills the
 * answer's externalAssignes list.
 */
package com.elrilix.whitelabel.domain.assign

import com.elrilix.whitelabel.domain.assign_external.LinkExAssigneeToAnswerUseCase
import com.elrilix.whitelabel.domain.base.BaseUseCase
import com.elrilix.whitelabel.domain.in_assignee.LinkInAssigneeToAnswerUseCase
import com.elrilix.whitelabel.model.Answer
import com.pushtorefresh.storio.sqlite.StorIOSQLite

class LinkAssigneeToAnswerUseCase(val db : StorIOSQLite, private val answer : Answer) : BaseUseCase(){

    override fun run() {
        LinkInAssigneeToAnswerUseCase(db, answer).run()
        LinkExAssigneeToAnswerUseCase(db, answer).run()
    }

}
