/*
 * Builds a PartyObserved from the current cursor row, using the caller's id as _id and shared
 * cursor helpers for the external id, deleted, active, updatedAt and dirty values. CREATED_AT is
 * read with long_ and always wrapped in ISO8601Date, unlike USER, which may be null. A METADATA
 * value that jsonOrNull cannot return falls back to an empty mutable map.
 */
package com.elrilix.whitelabel.db

import android.database.Cursor
import com.elrilix.whitelabel.extensions.jsonOrNull
import com.elrilix.whitelabel.extensions.long_
import com.elrilix.whitelabel.extensions.longOrNull
import com.elrilix.whitelabel.extensions.string
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.MetaInfo
import com.elrilix.whitelabel.model.PartyObserved
import com.google.gson.reflect.TypeToken

internal object PartyObservedFromCursor :
    (PartyObservedTable.Companion, Cursor, Long?) -> PartyObserved {

    override fun invoke(table: PartyObservedTable.Companion, cursor: Cursor, id: Long?): PartyObserved =
        PartyObserved(
            _id = id,
            id = cursor.externalId(),
            name = cursor.string(table.NAME),
            user = cursor.longOrNull(table.USER),
            isDeleted = cursor.deleted(),
            active = cursor.active(),
            createdAt = ISO8601Date(cursor.long_(table.CREATED_AT)),
            updatedAt = cursor.updatedAt(),
            dirtyAt = cursor.dirty(),
            metadata = cursor.jsonOrNull(table.METADATA, object :
                TypeToken<MutableMap<String, MetaInfo>>() {}.type
            ) ?: mutableMapOf()
        )
}
