/*
 * Turns a cursor row into a FileAttachment, as the read side of FileAttachmentWriter. Plain
 * columns go through the nullable cursor helpers, and the upload time is read as a long and
 * wrapped in ISO8601Date. The uploader and the external contact are decoded from JSON text with
 * Gson. The owner type is mapped back from its stored database value. The arguments are positional
 * and follow the order of the model constructor.
 */
package com.elrilix.whitelabel.db

import android.database.Cursor
import com.elrilix.whitelabel.extensions.booleanOrNull
import com.elrilix.whitelabel.extensions.doubleOrNull
import com.elrilix.whitelabel.extensions.isNull
import com.elrilix.whitelabel.extensions.jsonOrNull
import com.elrilix.whitelabel.extensions.long
import com.elrilix.whitelabel.extensions.longOrNull
import com.elrilix.whitelabel.extensions.string
import com.elrilix.whitelabel.extensions.stringOrNull
import com.elrilix.whitelabel.model.Author
import com.elrilix.whitelabel.model.ExternalContact
import com.elrilix.whitelabel.model.FileAttachment
import com.elrilix.whitelabel.model.FileAttachmentOwnerType
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.MetaInfo
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal object FileAttachmentReader : ModelReader<FileAttachmentTable.Companion, Cursor, FileAttachment> {
    /**
     * OWNER_ID and OWNER_TYPE are read without null handling, unlike the other columns. A null
     * METADATA column falls back to an empty mutable map.
     */
    override operator fun invoke(table: FileAttachmentTable.Companion, cursor: Cursor, objectId: Long?) = FileAttachment(
            objectId,
            cursor.externalId(),
            cursor.dirty(),
            cursor.stringOrNull(table.NAME),
            cursor.stringOrNull(table.EXTENSION),
            cursor.longOrNull(table.SIZE),
            cursor.stringOrNull(table.MIME_TYPE),
            cursor.stringOrNull(table.PATH),
            cursor.stringOrNull(table.URL),
            cursor.longOrNull(table.UPLOADED_AT)?.let { ISO8601Date(it) },
            if (cursor.isNull(table.USER)) {
                // A null USER column yields a null author, and no null text is passed to Gson.
                null
            } else {
                // The text comes from the column the writer fills with putJson. A fresh Gson
                // instance is created for each row read.
                Gson().fromJson<Author>(cursor.string(table.USER), Author::class.java)
            },
            cursor.long(table.OWNER_ID),
            FileAttachmentOwnerType.fromDbValue(cursor.string(table.OWNER_TYPE)),
            cursor.doubleOrNull(table.LNG),
            cursor.doubleOrNull(table.LAT),
            cursor.doubleOrNull(table.LOCATION_ACCURACY),
            cursor.doubleOrNull(table.LOCATION_AGE),
            cursor.booleanOrNull(table.IS_DELETED),
            if (cursor.isNull(table.EXTERNAL_CONTACT)) {
                // Handles a null external contact the same way as the author above.
                null
            } else {
                // Decodes the JSON the writer stored for model.externalContact.
                Gson().fromJson<ExternalContact>(cursor.string(table.EXTERNAL_CONTACT), ExternalContact::class.java)
            },
            cursor.jsonOrNull(table.METADATA, object : TypeToken<MutableMap<String, MetaInfo>?>() {}.type) ?: mutableMapOf()
    )
}
