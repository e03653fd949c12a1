package com.elrilix.whitelabel.domain.form

import com.elrilix.whitelabel.db.ReportField2MultiAnswerTable
import com.elrilix.whitelabel.domain.base.BaseUseCase
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.model.ReportField2MultiAnswer
import com.pushtorefresh.storio.sqlite.StorIOSQLite

class LinkMultiAnswerToReportFieldsUseCase(
    val db: StorIOSQLite,
    private val reportFields: List<ReportField>
) : BaseUseCase() {

    /**
     * Loads link rows matching either local or server ids; each field keeps the links whose local
     * or server id matches its own.
     */
    override fun run() {
        // Fields without a local id are left out of the local side of the query; null ids never
        // match below, so such fields get only the links that carry their server id.
        val ids = reportFields.filter { it._id != null }.map { it._id!! }
        val serverIds = reportFields.filter { it.id != null }.map { it.id!! }

        val combos = db.getListBlocking(ReportField2MultiAnswer::class.java, ReportField2MultiAnswerTable.reportFieldQuery(ids, serverIds))
        reportFields.forEach {
            // Links with no multiAnswerId are dropped; the list is replaced, not appended.
            it.multiAnswers = combos.filter { combo -> combo.multiAnswerId != null &&
                    ((combo.localReportFieldId != null && combo.localReportFieldId == it._id) ||
                            (combo.reportFieldId != null && combo.reportFieldId == it.id)) }
        }
    }
}
