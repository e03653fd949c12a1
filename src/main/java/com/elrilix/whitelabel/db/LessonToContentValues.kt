/*
 * Writes a Lesson's editable fields into ContentValues using LessonTable's column names, and the
 * cursor argument is not read. Enum fields are stored through their dbValue, which
 * LessonFromCursor turns back with fromDbValue. Metadata is stored as JSON.
 */
package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.database.Cursor
import com.elrilix.whitelabel.extensions.put
import com.elrilix.whitelabel.extensions.putJson
import com.elrilix.whitelabel.model.Lesson

internal object LessonToContentValues : (ContentValues, LessonTable.Companion, Lesson, Cursor?) -> Unit {

    override fun invoke(contentValues: ContentValues, table: LessonTable.Companion, model: Lesson, cursor: Cursor?) {
        contentValues.put(table.DESCRIPTION, model.description)
        contentValues.put(table.TYPE, model.type.dbValue)
        contentValues.put(table.CATEGORY, model.category.dbValue)
        contentValues.put(table.PRIORITY, model.priority)
        contentValues.put(table.CLIENT_OBJECT_KEY, model.clientObjectKey)

        // The model's synchronised flag lands in the SYNCHRONIZED column, which LessonFromCursor
        // reads back with a default of true.
        contentValues.put(table.SYNCHRONIZED, model.synchronised)
        contentValues.put(table.LAT, model.lat)
        contentValues.put(table.LNG, model.lng)
        contentValues.put(table.LOCATION_ACCURACY, model.locationRadius)
        contentValues.put(table.LOCATION_AGE, model.locationAge)
        contentValues.putJson(table.METADATA, model.metadata)
    }
}
