/*
 * Maps the current cursor row into a PartyObservedAnswer, reading the same columns that
 * PartyObservedAnswerToValues writes. The caller passes the table companion for column names, the
 * cursor positioned on a row, and a row id that becomes _id; the model's id comes from
 * cursor.externalId(). Author, external contact and party observed are stored as JSON text and
 * decoded with a new Gson instance per column. Timestamps are stored as longs and wrapped in
 * ISO8601Date.
 */
package com.elrilix.whitelabel.db

import android.database.Cursor
import com.elrilix.whitelabel.extensions.booleanOrNull
import com.elrilix.whitelabel.extensions.isNull
import com.elrilix.whitelabel.extensions.jsonOrNull
import com.elrilix.whitelabel.extensions.long_
import com.elrilix.whitelabel.extensions.longOrNull
import com.elrilix.whitelabel.extensions.string
import com.elrilix.whitelabel.extensions.stringOrNull
import com.elrilix.whitelabel.model.Author
import com.elrilix.whitelabel.model.ExternalContact
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.MetaInfo
import com.elrilix.whitelabel.model.PartyObserved
import com.elrilix.whitelabel.model.PartyObservedAnswer
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal object PartyObservedAnswerFromCursor :
    (PartyObservedAnswerTable.Companion, Cursor, Long?) -> PartyObservedAnswer {

    /**
     * Each JSON column is checked with isNull before parsing, so a NULL cell gives a null field
     * and never reaches Gson. answerId is read with long_, while client and externalAnswerId use
     * longOrNull. A NULL TEXT becomes "", and a METADATA value that jsonOrNull cannot return
     * becomes an empty mutable map, so callers never see null in either field.
     */
    override fun invoke(
        table: PartyObservedAnswerTable.Companion,
        cursor: Cursor,
        id: Long?
    ): PartyObservedAnswer =
        PartyObservedAnswer(
            _id = id,
            id = cursor.externalId(),
            dirtyAt = cursor.dirty(),
            isVisible = cursor.booleanOrNull(table.IS_VISIBLE),
            externalContact = if (cursor.isNull(table.EXTERNAL_CONTACT)) null else Gson().fromJson(
                cursor.string(
                    table.EXTERNAL_CONTACT
                ), ExternalContact::class.java
            ),
            author = if (cursor.isNull(table.USER)) null else Gson().fromJson(
                cursor.string(table.USER),
                Author::class.java
            ),
            client = cursor.longOrNull(table.CLIENT),
            answerId = cursor.long_(table.ANSWER_ID),
            externalAnswerId = cursor.longOrNull(table.EXTERNAL_ANSWER_ID),
            partyObserved = if (cursor.isNull(table.PARTY_OBSERVED)) null else Gson().fromJson(
                cursor.string(
                    table.PARTY_OBSERVED
                ), PartyObserved::class.java
            ),
            isDeleted = cursor.deleted(),
            updatedAt = cursor.longOrNull(table.UPDATED_AT)?.let { ISO8601Date(it) },
            createdAt = cursor.longOrNull(table.CREATED_AT)?.let { ISO8601Date(it) },
            text = cursor.stringOrNull(table.TEXT) ?: "",
            metadata = cursor.jsonOrNull(
                table.METADATA,
                object : TypeToken<MutableMap<String, MetaInfo>>() {}.type
            ) ?: mutableMapOf()
        )
}
