/*
 * Maps the current cursor row to a Sketch. The owner type string is converted with
 * SketchOwnerType.fromDbValue, and metadata is parsed twice: once to check that it decodes, and
 * once to produce the value stored in the model.
 */
package com.elrilix.whitelabel.db

import android.database.Cursor
import com.elrilix.whitelabel.extensions.booleanOrNull
import com.elrilix.whitelabel.extensions.jsonOrNull
import com.elrilix.whitelabel.extensions.long_
import com.elrilix.whitelabel.extensions.longOrNull
import com.elrilix.whitelabel.extensions.string
import com.elrilix.whitelabel.extensions.stringOrNull
import com.elrilix.whitelabel.model.MetaInfo
import com.elrilix.whitelabel.model.Sketch
import com.elrilix.whitelabel.model.SketchOwnerType

/**
 * Invoked as SketchReader(table, cursor, id). OWNER_ID and OWNER_TYPE are read with the non-null
 * helpers, while name, image id and the deleted flag may come back null.
 */
object SketchReader : (SketchTable.Companion, Cursor, Long?) -> Sketch by ({ table, cursor, id ->
    Sketch(
        _id = id,
        id = cursor.externalId(),
        dirtyAt = cursor.dirty(),
        name = cursor.stringOrNull(table.NAME),
        ownerId = cursor.long_(table.OWNER_ID),
        ownerType = SketchOwnerType.fromDbValue(cursor.string(table.OWNER_TYPE)),
        externalImageId = cursor.longOrNull(table.EXTERNAL_IMAGE_ID),
        isDeleted = cursor.booleanOrNull(table.IS_DELETED),
        // Missing or unreadable metadata falls back to an empty map
        metadata = if (cursor.jsonOrNull<Map<String, MetaInfo>>(table.METADATA, SketchMetadataTypeToken().type) != null)
            cursor.jsonOrNull(table.METADATA, SketchMetadataValueTypeToken().type)!!
        else
            mutableMapOf()
    )
})
