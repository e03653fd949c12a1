/*
 * Writes a Question's columns into a ContentValues under QuestionTable's names, as the counterpart
 * of QuestionCursorReader. The name, order and category id are always put.
 */
package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.database.Cursor
import com.elrilix.whitelabel.extensions.put
import com.elrilix.whitelabel.model.Question

internal object QuestionContentValuesWriter : (ContentValues, QuestionTable.Companion, Question, Cursor?) -> Unit {
    override fun invoke(contentValues: ContentValues, table: QuestionTable.Companion, model: Question, cursor: Cursor?): Unit = with(contentValues) {
        put(table.NAME, model.name)
        put(table.ORDER, model.order)
        put(table.CATEGORY_ID, model.categoryId)
        // These three optional fields are skipped when they are null, so no key is added for them.
        model.customCategoryIds?.let { put(table.CUSTOM_CATEGORY_IDS, it) }
        model.excludedProjectIds?.let { put(table.EXCLUDED_PROJECT_IDS, it) }
        model.clientAppQuestionCategoryListJson?.let { put(table.CLIENTAPPQUESTION_CATEGORY, it) }
    }
}
