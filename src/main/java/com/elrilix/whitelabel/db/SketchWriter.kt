/*
 * Copies a Sketch's fields into ContentValues column by column, as the write-side counterpart of
 * SketchReader using the same table constants.
 */
package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.database.Cursor
import com.elrilix.whitelabel.extensions.put
import com.elrilix.whitelabel.extensions.putJson
import com.elrilix.whitelabel.model.Sketch

object SketchWriter : (ContentValues, SketchTable.Companion, Sketch, Cursor?) -> Unit by (
    { values, table, model, previous ->
        values.put(table.OWNER_ID, model.ownerId)
        values.put(table.EXTERNAL_IMAGE_ID, model.externalImageId)
        /**
         * Stored as its dbValue, which SketchReader turns back into the enum through fromDbValue.
         */
        values.put(table.OWNER_TYPE, model.ownerType.dbValue)
        values.put(table.NAME, model.name)
        values.put(table.IS_DELETED, model.isDeleted)
        /**
         * The metadata map is written as JSON for SketchReader to decode.
         */
        values.putJson(table.METADATA, model.metadata)
    })
