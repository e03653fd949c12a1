/*
 * Throws a RuntimeException naming ClientAppQuestion on every call, so any attempt to read that
 * model from a cursor through this mapping fails.
 */
package com.elrilix.whitelabel.db

import android.database.Cursor
import com.elrilix.whitelabel.model.ClientAppQuestion

object ClientAppQuestionCursorMapping : (QuestionTable.Companion, Cursor, Long?) -> ClientAppQuestion {
    override fun invoke(table: QuestionTable.Companion, cursor: Cursor, id: Long?): ClientAppQuestion {
        throw RuntimeException(ClientAppQuestion::class.toString() + " is a proxy class and cannot be directly queried")
    }
}
