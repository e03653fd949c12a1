/*
 * Rebuilds an ExAssignee2Answer from the current cursor row, as the read side of
 * ExAssigneeAnswerWriter, which fills the same answer columns. Shared fields come from the common
 * cursor helpers, and the answer columns are looked up by the names the table companion supplies.
 * The caller passes in the row's object id. The arguments are positional, so their order must
 * follow the model constructor.
 */
package com.elrilix.whitelabel.db

import android.database.Cursor
import com.elrilix.whitelabel.extensions.booleanOrNull
import com.elrilix.whitelabel.extensions.iso8601
import com.elrilix.whitelabel.extensions.jsonOrNull
import com.elrilix.whitelabel.extensions.longOrNull
import com.elrilix.whitelabel.model.ExAssignee2Answer
import com.elrilix.whitelabel.model.MetaInfo
import com.google.gson.reflect.TypeToken

internal object ExAssigneeAnswerReader : ModelReader<ExAssignee2AnswerTable.Companion, Cursor, ExAssignee2Answer> {
    /**
     * The nullable ids and RESPONDED stay null when their columns are null. CREATED_DATE is
     * asserted non-null, so a row without a creation date throws here. A null METADATA column
     * becomes an empty mutable map, so callers always get a map.
     */
    override operator fun invoke(
            table: ExAssignee2AnswerTable.Companion,
            cursor: Cursor,
            objectId: Long?
    ) = ExAssignee2Answer(
            objectId,
            cursor.externalId(),
            cursor.dirty(),
            cursor.iso8601(table.CREATED_DATE)!!,
            cursor.deleted(),
            cursor.longOrNull(table.LOCAL_ANSWER_ID),
            cursor.longOrNull(table.ANSWER_ID),
            cursor.longOrNull(table.LOCAL_EXTERNAL_CONTACT),
            cursor.longOrNull(table.EXTERNAL_CONTACT),
            cursor.booleanOrNull(table.RESPONDED),
            metadata = cursor.jsonOrNull(table.METADATA, object : TypeToken<Map<String, MetaInfo>>() {}.type)
                    ?: mutableMapOf()
    )
}
