package com.elrilix.whitelabel.domain.report_list

import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.db.ReportFieldTable
import com.elrilix.whitelabel.domain.base.BaseUseCaseWithResult
import com.elrilix.whitelabel.domain.form.LinkMultiAnswerToReportFieldsUseCase
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.Report
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.model.ReportField2MultiAnswer
import com.elrilix.whitelabel.util.uniqueClientKey
import com.pushtorefresh.storio.sqlite.StorIOSQLite

/**
 * Stores a copy of the report and of its fields (with their chosen multi answers) as a new report
 * created now, that the server has not seen: no server ids, a new client key, not temporary, and
 * every row dirty, so the sync engine posts the report and then its fields like any new report.
 * Its finish alert is not sent until the copy itself is finished. Photos, files, signatures and
 * sketches stay with the original. Returns the stored copy.
 */
class ReportCopyUseCase(val db: StorIOSQLite,
                        val dbMetadata: DbMetadataHelper,
                        val report: Report) : BaseUseCaseWithResult<Report>() {

    override fun run(): Report {
        val fields = db.getListBlocking(ReportField::class.java, ReportFieldTable.reportQuery(report._id, report.id))
        LinkMultiAnswerToReportFieldsUseCase(db, fields).run()

        // The clock corrected by the server offset, as for a report created on the form screen.
        val now = System.currentTimeMillis() + dbMetadata.currentOffsetFromManager
        val dirtyAt = System.currentTimeMillis()
        val copy = report.copy(
                _id = null,
                id = null,
                dirtyAt = dirtyAt,
                createdAt = ISO8601Date(now),
                updatedAt = null,
                clientObjectKey = uniqueClientKey(),
                temporary = false,
                synchronised = false,
                metadata = mutableMapOf(),
                requiredAlert = false,
                isNew = true)
        dbMetadata.putBlocking(copy)

        val fieldCopies = fields.map { field ->
            field.copy(
                    _id = null,
                    id = null,
                    dirtyAt = dirtyAt,
                    reportId = copy._id,
                    externalReportId = null,
                    updatedAt = null,
                    multiAnswers = emptyList(),
                    metadata = mutableMapOf())
        }
        dbMetadata.putListBlocking(fieldCopies)

        val multiAnswerCopies = fields.zip(fieldCopies).flatMap { (field, fieldCopy) ->
            field.multiAnswers.orEmpty()
                    .filter { !it.isDeleted }
                    .map { ReportField2MultiAnswer(it.multiAnswerId, fieldCopy._id, null).apply { this.dirtyAt = dirtyAt } }
        }
        if (multiAnswerCopies.isNotEmpty()) {
            dbMetadata.putListBlocking(multiAnswerCopies)
        }
        return copy
    }
}
