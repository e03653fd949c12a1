/*
 * Turns a cursor row of the report field to multi-answer table into a ReportField2MultiAnswer,
 * using the table companion's column names. It follows the same pattern as ReportFieldMapper but
 * also reads the deleted flag and uses its own metadata TypeToken.
 */
package com.elrilix.whitelabel.db

import android.database.Cursor
import com.elrilix.whitelabel.extensions.jsonOrNull
import com.elrilix.whitelabel.extensions.longOrNull
import com.elrilix.whitelabel.model.MetaInfo
import com.elrilix.whitelabel.model.ReportField2MultiAnswer

internal object ReportFieldMultiAnswerMapper :
    (ReportField2MultiAnswerTable.Companion, Cursor, Long?) -> ReportField2MultiAnswer {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(table: ReportField2MultiAnswerTable.Companion, cursor: Cursor, id: Long?): ReportField2MultiAnswer =
        with(cursor) {
            // Both report field id columns are read as nullable longs, so a row may have either
            // one unset.
            ReportField2MultiAnswer(
                _id = id,
                id = externalId(),
                dirtyAt = dirty(),
                isDeleted = deleted(),
                multiAnswerId = longOrNull(table.MULTI_ANSWER_ID),
                localReportFieldId = longOrNull(table.LOCAL_REPORT_FIELD_ID),
                reportFieldId = longOrNull(table.REPORT_FIELD_ID),
                metadata = if (jsonOrNull<Map<String, MetaInfo>>(table.METADATA, ReportFieldMultiAnswerMetadataTypeToken().type) != null) {
                    // As in ReportFieldMapper, a null or absent METADATA value yields a fresh
                    // empty mutable map, so the model's metadata is never null.
                    this.jsonOrNull<Map<String, MetaInfo>>(table.METADATA, ReportFieldMultiAnswerMetadataTypeToken().type)!! as MutableMap<String, MetaInfo>
                } else mutableMapOf()
            )
        }
}
