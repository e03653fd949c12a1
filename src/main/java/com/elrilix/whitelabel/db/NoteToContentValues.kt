/*
 * Copies a Note's fields into ContentValues under NoteTable's column names, with contact and
 * author serialized to JSON. Nullable fields are only put when present, so a null leaves that
 * column out of the values instead of writing NULL. The cursor argument is not read.
 */
package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.database.Cursor
import com.elrilix.whitelabel.extensions.put
import com.elrilix.whitelabel.extensions.putJson
import com.elrilix.whitelabel.model.Note

internal object NoteToContentValues : (ContentValues, NoteTable.Companion, Note, Cursor?) -> Unit {
    override fun invoke(contentValues: ContentValues, table: NoteTable.Companion, model: Note, cursor: Cursor?) {
        if(model.externalContact!=null)
            contentValues.putJson(table.EXTERNAL_CONTACT, model.externalContact)

        // Visibility, text and metadata are always written, unlike the guarded fields around them.
        contentValues.put(table.IS_VISIBLE, model.isVisible)

        if(model.author!=null)
            contentValues.putJson(table.USER, model.author)


        if(model.answerId!=null)
            contentValues.put(table.ANSWER_ID, model.answerId)

        if(model.externalAnswerId!=null)
            contentValues.put(table.EXTERNAL_ANSWER_ID, model.externalAnswerId)

        contentValues.put(table.TEXT, model.text)
        model.createdAt?.let { contentValues.put(table.CREATED_AT, it) }
        model.updatedAt?.let { contentValues.put(table.UPDATED_AT, it) }
        contentValues.putJson(table.METADATA, model.metadata)
    }
}
