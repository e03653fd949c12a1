/*
 * Builds a ReportField from the cursor's current row, taking column names from the
 * ReportFieldTable companion passed in. The object is itself a function of table, cursor and local
 * row id, so it can be handed over wherever such a mapper is expected. The shared columns come
 * from the unqualified helpers externalId, dirty and updatedAt, called inside with(cursor), and
 * all other fields come from the table's own columns.
 */
package com.elrilix.whitelabel.db

import android.database.Cursor
import com.elrilix.whitelabel.extensions.isNull
import com.elrilix.whitelabel.extensions.jsonOrNull
import com.elrilix.whitelabel.extensions.long
import com.elrilix.whitelabel.extensions.longOrNull
import com.elrilix.whitelabel.extensions.stringOrNull
import com.elrilix.whitelabel.model.FormFieldOption
import com.elrilix.whitelabel.model.MetaInfo
import com.elrilix.whitelabel.model.ReportField
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal object ReportFieldMapper : (ReportFieldTable.Companion, Cursor, Long?) -> ReportField {
    /**
     * The suppression covers the unchecked cast of the decoded metadata map to MutableMap further
     * down.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(table: ReportFieldTable.Companion, cursor: Cursor, id: Long?): ReportField = with(cursor) {
        // Options are decoded from the MULTI_ANSWERS JSON with an anonymous TypeToken so Gson
        // keeps the FormFieldOption element type. A null SET_ID becomes 0L rather than null.
        ReportField(
            _id = id,
            id = externalId(),
            dirtyAt = dirty(),
            options = Gson().fromJson<List<FormFieldOption>>(
                stringOrNull(table.MULTI_ANSWERS),
                object : TypeToken<List<FormFieldOption>>() {}.type
            ),
            reportId = longOrNull(table.REPORT_ID),
            updatedAt = updatedAt(),
            externalReportId = longOrNull(table.EXTERNAL_REPORT_ID),
            externalFieldId = long(table.FIELD_ID),
            setId = if (isNull(table.SET_ID)) 0L else long(table.SET_ID),
            text = stringOrNull(table.TEXT),
            date = stringOrNull(table.DATE),
            time = stringOrNull(table.TIME),
            metadata = if (jsonOrNull<Map<String, MetaInfo>>(table.METADATA, ReportFieldMetadataTypeToken().type) != null) {
                // METADATA is decoded twice: once to test for null and again to take the value. A
                // null result gives a new empty mutable map, so metadata is never null.
                this.jsonOrNull<Map<String, MetaInfo>>(table.METADATA, ReportFieldMetadataTypeToken().type)!! as MutableMap<String, MetaInfo>
            } else mutableMapOf(),
            chosenAnswer = longOrNull(table.CHOSEN_ANSWER)
        )
    }
}
