/*
 * Batch form of the single-answer linker. It runs the internal and then the external linking use
 * case over one list of answers, so the external step loads links for all of them in one blocking
 * query.
 */
package com.elrilix.whitelabel.domain.assign

import com.elrilix.whitelabel.domain.assign_external.LinkExAssigneeToAnswersUseCase
import com.elrilix.whitelabel.domain.base.BaseUseCase
import com.elrilix.whitelabel.domain.in_assignee.LinkInAssigneeToAnswersUseCase
import com.elrilix.whitelabel.model.Answer
import com.pushtorefresh.storio.sqlite.StorIOSQLite

class LinkAssigneeToAnswersUseCase(val db : StorIOSQLite, private val answers : List<Answer>) : BaseUseCase(){

    override fun run() {
        LinkInAssigneeToAnswersUseCase(db, answers).run()
        LinkExAssigneeToAnswersUseCase(db, answers).run()
    }

}
