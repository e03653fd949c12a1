/*
 * Turns the cursor's current row into a Report, using named arguments so that each column lands in
 * the matching property. Unlike the Project and Question readers, it passes externalId() without a
 * non-null assertion.
 */
package com.elrilix.whitelabel.db

import android.database.Cursor
import com.elrilix.whitelabel.extensions.boolean
import com.elrilix.whitelabel.extensions.doubleOrNull
import com.elrilix.whitelabel.extensions.isNull
import com.elrilix.whitelabel.extensions.jsonOrNull
import com.elrilix.whitelabel.extensions.long
import com.elrilix.whitelabel.extensions.string
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.MetaInfo
import com.elrilix.whitelabel.model.Report
import com.google.gson.reflect.TypeToken

internal object ReportCursorReader : (ReportTable.Companion, Cursor, Long?) -> Report {
    override fun invoke(table: ReportTable.Companion, cursor: Cursor, id: Long?): Report = with(cursor) {
        Report(id,
                externalId(),
                dirty(),
                createdAt = ISO8601Date(long(table.CREATED_DATE)),
                updatedAt = updatedAt(),
                externalFormId = long(table.FORM_ID),
                externalProjectId = long(table.PROJECT_ID),
                userId = long(table.USER_ID),
                clientObjectKey = string(table.CLIENT_OBJECT_KEY),
                temporary = boolean(table.TEMPORARY),
                deleted = if (isNull(table.IS_DELETED)) false else boolean(table.IS_DELETED),
                visible = if (isNull(table.IS_VISIBLE)) true else boolean(table.IS_VISIBLE),
                synchronised = if (isNull(table.SYNCHRONIZED)) true else boolean(table.SYNCHRONIZED),
                lat = doubleOrNull(table.LAT),
                lng = doubleOrNull(table.LNG),
                locationRadius = doubleOrNull(table.LOCATION_ACCURACY),
                locationAge = doubleOrNull(table.LOCATION_AGE),
                metadata = jsonOrNull(table.METADATA, object : TypeToken<MutableMap<String, MetaInfo>>() {}.type) ?: mutableMapOf(),
                requiredAlert = if (isNull(table.REQUIRED_ALERT)) false else boolean(table.REQUIRED_ALERT),
                isNew = if (isNull(table.IS_NEW)) false else boolean(table.IS_NEW))
    }
}
