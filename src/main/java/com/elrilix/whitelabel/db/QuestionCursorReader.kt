/*
 * Rebuilds a Question from the cursor's current row, using QuestionTable's column names.
 */
package com.elrilix.whitelabel.db

import android.database.Cursor
import com.elrilix.whitelabel.extensions.int
import com.elrilix.whitelabel.extensions.long
import com.elrilix.whitelabel.extensions.longList
import com.elrilix.whitelabel.extensions.string
import com.elrilix.whitelabel.extensions.stringOrNull
import com.elrilix.whitelabel.model.Question

internal object QuestionCursorReader : (QuestionTable.Companion, Cursor, Long?) -> Question {
    override fun invoke(table: QuestionTable.Companion, cursor: Cursor, id: Long?): Question = with(cursor) {
        // The positional arguments must keep the Question constructor's order. externalId()!!
        // throws when the row lacks an external id, and the category-list JSON is read with
        // stringOrNull.
        Question(id,
                externalId()!!,
                active(),
                updatedAt(),
                string(table.NAME),
                int(table.ORDER),
                long(table.CATEGORY_ID),
                longList(table.CUSTOM_CATEGORY_IDS),
                longList(table.EXCLUDED_PROJECT_IDS),
                stringOrNull(table.CLIENTAPPQUESTION_CATEGORY))
    }
}
