/*
 * Copies a ReportField2MultiAnswer into ContentValues using the same columns the mapper reads,
 * apart from the shared id, dirty and deleted columns, which this writer does not set.
 */
package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.database.Cursor
import com.elrilix.whitelabel.extensions.put
import com.elrilix.whitelabel.extensions.putJson
import com.elrilix.whitelabel.model.ReportField2MultiAnswer

internal object ReportFieldMultiAnswerWriter : (ContentValues, ReportField2MultiAnswerTable.Companion, ReportField2MultiAnswer, Cursor?) -> Unit {
    override fun invoke(values: ContentValues, table: ReportField2MultiAnswerTable.Companion, model: ReportField2MultiAnswer, cursor: Cursor?) {
        values.put(table.MULTI_ANSWER_ID, model.multiAnswerId)
        values.put(table.LOCAL_REPORT_FIELD_ID, model.localReportFieldId)
        values.put(table.REPORT_FIELD_ID, model.reportFieldId)

        // Metadata is stored as JSON in one column; ReportFieldMultiAnswerMapper decodes it back
        // into a Map<String, MetaInfo>.
        values.putJson(table.METADATA, model.metadata)
    }
}
