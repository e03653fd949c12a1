/*
 * Copies the answer columns of an ExAssignee2Answer into ContentValues, the counterpart of
 * ExAssigneeAnswerReader, with the metadata map stored as JSON.
 */
package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.database.Cursor
import com.elrilix.whitelabel.extensions.put
import com.elrilix.whitelabel.extensions.putJson
import com.elrilix.whitelabel.model.ExAssignee2Answer

internal object ExAssigneeAnswerWriter : ModelWriter<ExAssignee2AnswerTable.Companion, ExAssignee2Answer> {
    override operator fun invoke(
            values: ContentValues,
            table: ExAssignee2AnswerTable.Companion,
            model: ExAssignee2Answer,
            cursor: Cursor?
    ) {
        values.put(table.CREATED_DATE, model.createdAt)
        values.put(table.LOCAL_ANSWER_ID, model.localAnswerId)
        values.put(table.ANSWER_ID, model.answerId)
        values.put(table.LOCAL_EXTERNAL_CONTACT, model.localUserId)
        values.put(table.EXTERNAL_CONTACT, model.userId)
        // A null isResponded is written as 0, the same as false, so after a write the column
        // cannot tell null apart from false.
        values.put(table.RESPONDED, if (model.isResponded == true) 1L else 0L)
        // The map goes into one column as JSON, which the reader decodes with a Map<String,
        // MetaInfo> type token.
        values.putJson(table.METADATA, model.metadata)
    }
}
