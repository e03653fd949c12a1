/*
 * Turns the current cursor row into a Lesson, reading the shared sync columns through cursor
 * helpers and the lesson columns by the names on LessonTable's companion. Nullable columns are
 * replaced by fixed defaults so the model gets plain values. The metadata column is parsed from
 * JSON with the Gson type from LessonMetadataTypeToken.
 */
package com.elrilix.whitelabel.db

import android.database.Cursor
import com.elrilix.whitelabel.extensions.boolean_
import com.elrilix.whitelabel.extensions.doubleOrNull
import com.elrilix.whitelabel.extensions.int_
import com.elrilix.whitelabel.extensions.isNull
import com.elrilix.whitelabel.extensions.jsonOrNull
import com.elrilix.whitelabel.extensions.string
import com.elrilix.whitelabel.extensions.stringOrNull
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.model.LessonCategory
import com.elrilix.whitelabel.model.LessonType
import com.elrilix.whitelabel.model.MetaInfo

internal object LessonFromCursor : (LessonTable.Companion, Cursor, Long?)->Lesson {

    override fun invoke(table: LessonTable.Companion, cursor: Cursor, localId:Long?): Lesson {
        val externalId = cursor.externalId()
        val dirty = cursor.dirty()
        val updatedAt = cursor.updatedAt()
        val active = cursor.active()
        val deleted = cursor.deleted()

        val type = LessonType.fromDbValue(cursor.stringOrNull(table.TYPE))
        val category = LessonCategory.fromDbValue(cursor.stringOrNull(table.CATEGORY))
        // NULL columns get defaults here: priority 0, description empty and synchronized true, so
        // a row with no PRIORITY value reads as priority 0.
        val priority = if (cursor.isNull(table.PRIORITY)) 0 else cursor.int_(table.PRIORITY)
        val description = if (cursor.isNull(table.DESCRIPTION)) "" else cursor.string(table.DESCRIPTION)
        val synchronized = if (cursor.isNull(table.SYNCHRONIZED)) true else cursor.boolean_(table.SYNCHRONIZED)
        val lat = cursor.doubleOrNull(table.LAT)
        val lng = cursor.doubleOrNull(table.LNG)
        val locationRadius = cursor.doubleOrNull(table.LOCATION_ACCURACY)
        val locationAge = cursor.doubleOrNull(table.LOCATION_AGE)
        // Unlike the columns above, CLIENT_OBJECT_KEY is read without a null check.
        val clientObjectKey = cursor.string(table.CLIENT_OBJECT_KEY)

        // When jsonOrNull gives null, metadata becomes a new empty mutable map, so the Lesson
        // always receives a non-null map.
        val metadata = if(cursor.jsonOrNull<MutableMap<String, MetaInfo>>(table.METADATA, LessonMetadataTypeToken().type) != null)
            cursor.jsonOrNull<MutableMap<String, MetaInfo>>(table.METADATA, LessonMetadataTypeToken().type)!!
            else mutableMapOf()

        return Lesson(localId, externalId, dirty, updatedAt, active, deleted, type, category, priority, description, synchronized
                , false, lat, lng, locationRadius, locationAge, clientObjectKey, metadata =metadata)
    }
}
