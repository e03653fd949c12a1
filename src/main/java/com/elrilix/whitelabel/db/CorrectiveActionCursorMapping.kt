/*
 * Rebuilds a CorrectiveAction from the current cursor row, reading the same columns that the
 * content-values mapping writes. Contact and author JSON are parsed with Gson, stored longs become
 * ISO8601Date, and metadata is decoded as a map. The row id comes from the caller, while the
 * external id, dirty and deleted flags come from shared cursor properties.
 */
package com.elrilix.whitelabel.db

import android.database.Cursor
import com.elrilix.whitelabel.extensions.booleanOrNull
import com.elrilix.whitelabel.extensions.isNull
import com.elrilix.whitelabel.extensions.jsonOrNull
import com.elrilix.whitelabel.extensions.long_
import com.elrilix.whitelabel.extensions.longOrNull
import com.elrilix.whitelabel.extensions.string
import com.elrilix.whitelabel.model.Author
import com.elrilix.whitelabel.model.CorrectiveAction
import com.elrilix.whitelabel.model.ExternalContact
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.MetaInfo
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object CorrectiveActionCursorMapping : (CorrectiveActionTable.Companion, Cursor, Long?) -> CorrectiveAction {
    override fun invoke(table: CorrectiveActionTable.Companion, cursor: Cursor, id: Long?): CorrectiveAction {
        val externalId = cursor.externalId
        val isDirty = cursor.dirty
        val isVisible = cursor.booleanOrNull(table.IS_VISIBLE)
        // A SQL NULL column gives a null contact here, so Gson is never handed a null string.
        val externalContact = if (cursor.isNull(table.EXTERNAL_CONTACT)) null else Gson().fromJson(cursor.string(table.EXTERNAL_CONTACT), ExternalContact::class.java)
        val author = if (cursor.isNull(table.USER)) null else Gson().fromJson(cursor.string(table.USER), Author::class.java)
        // The answer id is read as a non-nullable long, unlike externalAnswerId, which may be
        // null.
        val answerId = cursor.long_(table.ANSWER_ID)
        val externalAnswerId = cursor.longOrNull(table.EXTERNAL_ANSWER_ID)
        val deleted = cursor.deleted
        // Timestamps stay null when their columns are NULL, and are wrapped in ISO8601Date only
        // when a value exists.
        val updatedAt = cursor.longOrNull(table.UPDATED_AT)?.let { ISO8601Date(it) }
        val createdAt = cursor.longOrNull(table.CREATED_AT)?.let { ISO8601Date(it) }
        val text = cursor.string(table.TEXT)
        // Missing or unparsable metadata falls back to an empty map
        val metadata: MutableMap<String, MetaInfo> = if (cursor.jsonOrNull<Map<String, MetaInfo>>(table.METADATA, object : TypeToken<Map<String, MetaInfo>>() {}.type) != null) {
            cursor.jsonOrNull(table.METADATA, object : TypeToken<Map<String, MetaInfo>>() {}.type)!!
        } else LinkedHashMap()

        // The arguments are positional, so swapping two values of the same type, such as answerId
        // and externalAnswerId, would still compile but fill the wrong fields.
        return CorrectiveAction(id, externalId, isDirty, isVisible, externalContact, author, answerId, externalAnswerId, deleted, updatedAt, createdAt, text, metadata)
    }
}
