/*
 * Copies a Signature into ContentValues for the signature table, including the deleted flag and
 * JSON metadata.
 */
package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.database.Cursor
import com.elrilix.whitelabel.extensions.put
import com.elrilix.whitelabel.extensions.putJson
import com.elrilix.whitelabel.model.Signature

internal object SignatureWriter : (ContentValues, SignatureTable.Companion, Signature, Cursor?) -> Unit {
    override fun invoke(values: ContentValues, table: SignatureTable.Companion, model: Signature, cursor: Cursor?) {
        values.put(table.OWNER_ID, model.ownerId)
        values.put(table.EXTERNAL_IMAGE_ID, model.externalImageId)
        // The owner type is stored as its dbValue, not as the enum itself.
        values.put(table.OWNER_TYPE, model.ownerType.dbValue)
        values.put(table.NAME, model.name)
        values.put(table.IS_DELETED, model.isDeleted)

        // Metadata is written as JSON into a single column.
        values.putJson(table.METADATA, model.metadata)
    }
}
