/*
 * Copies every field of a Report into a ContentValues under ReportTable's column names, with no
 * field skipped, and ReportCursorReader reads the same columns back. The metadata is written with
 * putJson under the single METADATA column.
 */
package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.database.Cursor
import com.elrilix.whitelabel.extensions.put
import com.elrilix.whitelabel.extensions.putJson
import com.elrilix.whitelabel.model.Report

internal object ReportContentValuesWriter : (ContentValues, ReportTable.Companion, Report, Cursor?) -> Unit {
    override fun invoke(contentValues: ContentValues, table: ReportTable.Companion, model: Report, cursor: Cursor?) = with(contentValues) {
        put(table.FORM_ID, model.externalFormId)
        put(table.PROJECT_ID, model.externalProjectId)
        put(table.USER_ID, model.userId)
        put(table.IS_DELETED, model.deleted)
        put(table.CREATED_DATE, model.createdAt)
        put(table.CLIENT_OBJECT_KEY, model.clientObjectKey)
        put(table.TEMPORARY, model.temporary)
        put(table.IS_VISIBLE, model.visible)
        put(table.SYNCHRONIZED, model.synchronised)
        put(table.LAT, model.lat)
        put(table.LNG, model.lng)
        // locationRadius is stored under LOCATION_ACCURACY and synchronised under SYNCHRONIZED,
        // and the reader must use the same pairing.
        put(table.LOCATION_ACCURACY, model.locationRadius)
        put(table.LOCATION_AGE, model.locationAge)
        putJson(table.METADATA, model.metadata)
        put(table.REQUIRED_ALERT, model.requiredAlert)
        put(table.IS_NEW, model.isNew)
    }
}
