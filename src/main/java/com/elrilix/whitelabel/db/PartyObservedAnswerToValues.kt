/*
 * Copies a PartyObservedAnswer into ContentValues for an insert or update, using the columns that
 * PartyObservedAnswerFromCursor reads. Object fields are stored as JSON through putJson and plain
 * fields through put; the cursor argument is not used.
 */
package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.database.Cursor
import com.elrilix.whitelabel.extensions.put
import com.elrilix.whitelabel.extensions.putJson
import com.elrilix.whitelabel.model.PartyObservedAnswer

internal object PartyObservedAnswerToValues :
    (ContentValues, PartyObservedAnswerTable.Companion, PartyObservedAnswer, Cursor?) -> Unit {

    override fun invoke(
        values: ContentValues,
        table: PartyObservedAnswerTable.Companion,
        model: PartyObservedAnswer,
        cursor: Cursor?
    ) {
        values.putJson(table.EXTERNAL_CONTACT, model.externalContact)
        values.putJson(table.USER, model.author)
        values.put(table.CLIENT, model.client)

        values.put(table.IS_VISIBLE, model.isVisible)

        // answerId, externalAnswerId and the timestamps are put only when non-null, so an update
        // leaves their stored values untouched instead of overwriting them.
        if (model.answerId != null) {
            values.put(table.ANSWER_ID, model.answerId)
        }

        if (model.externalAnswerId != null) {
            values.put(table.EXTERNAL_ANSWER_ID, model.externalAnswerId)
        }

        values.putJson(table.PARTY_OBSERVED, model.partyObserved)

        values.put(table.TEXT, model.text)

        model.createdAt?.let { values.put(table.CREATED_AT, it) }
        model.updatedAt?.let { values.put(table.UPDATED_AT, it) }
        values.putJson(table.METADATA, model.metadata)
    }
}
