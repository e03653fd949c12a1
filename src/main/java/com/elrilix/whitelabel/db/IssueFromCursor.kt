/*
 * Maps the current cursor row to an Issue, taking column names from IssueTable's companion and
 * passing the caller's local row id into the model unchanged.
 */
package com.elrilix.whitelabel.db

import android.database.Cursor
import com.elrilix.whitelabel.extensions.long_
import com.elrilix.whitelabel.extensions.longOrNull
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.Issue

internal object IssueFromCursor: (IssueTable.Companion, Cursor, Long?)->Issue{

    override fun invoke(table: IssueTable.Companion, cursor: Cursor, localId:Long?): Issue {
        val externalId = cursor.externalId()
        val updatedAt = cursor.updatedAt()

        val answerId = cursor.long_(table.ANSWER_ID)
        val createdAt = ISO8601Date(cursor.long_(table.CREATED_AT))
        // Unlike createdAt, the resolved time is optional: a null read leaves resolvedAt null
        // instead of wrapping it in a date.
        val resolvedAt = cursor.longOrNull(table.RESOLVED_AT)?.let { ISO8601Date(it) }

        return Issue(localId, externalId, updatedAt, answerId, createdAt, resolvedAt)

    }

}
