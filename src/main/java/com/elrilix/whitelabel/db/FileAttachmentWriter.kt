/*
 * Fills ContentValues with the FileAttachment columns that FileAttachmentReader reads back. Nested
 * objects (user, external contact, metadata) go in as JSON, and the owner type goes in as its
 * dbValue string.
 */
package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.database.Cursor
import com.elrilix.whitelabel.extensions.put
import com.elrilix.whitelabel.extensions.putJson
import com.elrilix.whitelabel.model.FileAttachment

internal object FileAttachmentWriter : ModelWriter<FileAttachmentTable.Companion, FileAttachment> {
    override operator fun invoke(values: ContentValues, table: FileAttachmentTable.Companion, model: FileAttachment, cursor: Cursor?) {
        values.put(table.NAME, model.name)
        values.put(table.EXTENSION, model.extension)
        values.put(table.SIZE, model.size)
        values.put(table.MIME_TYPE, model.mimeType)
        values.put(table.PATH, model.path)
        values.put(table.URL, model.url)
        // The reader reads this column as a long and wraps it in ISO8601Date, so the value stored
        // here must read back as a long.
        values.put(table.UPLOADED_AT, model.uploadedAt)
        values.putJson(table.USER, model.user)
        values.put(table.OWNER_ID, model.ownerId)
        // FileAttachmentOwnerType.fromDbValue turns this string back into the owner type on read,
        // so the two sides must stay in step.
        values.put(table.OWNER_TYPE, model.ownerType.dbValue)
        values.put(table.LNG, model.lng)
        values.put(table.LAT, model.lat)
        // locationRadius is stored in LOCATION_ACCURACY, the column the reader passes in the
        // accuracy position.
        values.put(table.LOCATION_ACCURACY, model.locationRadius)
        values.put(table.LOCATION_AGE, model.locationAge)
        // The reader reads this flag back with booleanOrNull.
        values.put(table.IS_DELETED, model.isDeleted)
        values.putJson(table.EXTERNAL_CONTACT, model.externalContact)
        values.putJson(table.METADATA, model.metadata)
    }
}
