/*
 * Writes a ReportField's columns into a ContentValues under ReportFieldTable's names. The local
 * report id is always written, while the external report id is added only when it is non-null.
 */
package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.database.Cursor
import com.elrilix.whitelabel.extensions.put
import com.elrilix.whitelabel.extensions.putJson
import com.elrilix.whitelabel.extensions.putOrNull
import com.elrilix.whitelabel.model.ReportField
import com.google.gson.Gson

internal object ReportFieldContentValuesWriter : (ContentValues, ReportFieldTable.Companion, ReportField, Cursor?) -> Unit {
    override fun invoke(contentValues: ContentValues, table: ReportFieldTable.Companion, model: ReportField, cursor: Cursor?) = with(contentValues) {
        put(table.REPORT_ID, model.reportId)
        model.externalReportId?.let { put(table.EXTERNAL_REPORT_ID, it) }
        put(table.FIELD_ID, model.externalFieldId)
        put(table.SET_ID, model.setId)
        // Text, date and time go through putOrNull instead of the plain put.
        putOrNull(table.TEXT, model.text)
        putOrNull(table.DATE, model.date)
        putOrNull(table.TIME, model.time)
        // The options list is turned into a JSON string by a new Gson instance on each call and
        // stored in MULTI_ANSWERS.
        put(table.MULTI_ANSWERS, Gson().toJson(model.options))
        putJson(table.METADATA, model.metadata)
        put(table.CHOSEN_ANSWER, model.chosenAnswer)
    }
}
