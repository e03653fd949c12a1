/*
 * Builds a Signature model from the current cursor row. Scalar columns go through the cursor
 * extension helpers, the owner type string is converted with SignatureOwnerType.fromDbValue, and
 * the JSON metadata column is decoded into a map of MetaInfo values keyed by string.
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
import com.elrilix.whitelabel.model.Signature
import com.elrilix.whitelabel.model.SignatureOwnerType

/**
 * Because the function interface is delegated to a lambda, callers invoke SignatureReader(table,
 * cursor, id) directly, and id becomes the model's local _id.
 */
object SignatureReader : (SignatureTable.Companion, Cursor, Long?) -> Signature by ({ table, cursor, id ->
    Signature(
        _id = id,
        id = cursor.externalId(),
        dirtyAt = cursor.dirty(),
        name = cursor.stringOrNull(table.NAME),
        ownerId = cursor.long_(table.OWNER_ID),
        ownerType = SignatureOwnerType.fromDbValue(cursor.string(table.OWNER_TYPE)),
        externalImageId = cursor.longOrNull(table.EXTERNAL_IMAGE_ID),
        isDeleted = cursor.booleanOrNull(table.IS_DELETED),
        // Missing or unreadable metadata falls back to an empty map
        metadata = when (cursor.jsonOrNull<Map<String, MetaInfo>>(table.METADATA, SignatureMetadataTypeToken().type)) {
            // The else branch parses the column again with the value token, and its !! relies on
            // that second parse succeeding, since both tokens describe the same Map<String,
            // MetaInfo> type.
            null -> mutableMapOf()
            else -> cursor.jsonOrNull(table.METADATA, SignatureMetadataValueTypeToken().type)!!
        }
    )
})
