/*
 * Copies a CorrectiveAction into ContentValues for its table, storing the contact, author and
 * metadata as JSON and the remaining fields as plain columns.
 */
package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.database.Cursor
import com.elrilix.whitelabel.extensions.put
import com.elrilix.whitelabel.extensions.putJson
import com.elrilix.whitelabel.model.CorrectiveAction

object CorrectiveActionContentValuesMapping : (ContentValues, CorrectiveActionTable.Companion, CorrectiveAction, Cursor?) -> Unit {
    override fun invoke(values: ContentValues, table: CorrectiveActionTable.Companion, model: CorrectiveAction, cursor: Cursor?) {
        values.putJson(table.EXTERNAL_CONTACT, model.externalContact)
        values.putJson(table.USER, model.author)
        values.put(table.IS_VISIBLE, model.isVisible)
        // Nullable ids and timestamps are put only when present, so a null model field adds no key
        // for that column.
        model.answerId?.let { values.put(table.ANSWER_ID, it) }
        model.externalAnswerId?.let { values.put(table.EXTERNAL_ANSWER_ID, it) }
        values.put(table.TEXT, model.text)
        model.createdAt?.let { values.put(table.CREATED_AT, it) }
        model.updatedAt?.let { values.put(table.UPDATED_AT, it) }
        values.putJson(table.METADATA, model.metadata)
    }
}
