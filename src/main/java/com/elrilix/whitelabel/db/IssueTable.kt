/*
 * Describes the Issues table, where each issue belongs to an answer and is open until resolvedAt
 * is set. It offers queries for the open issues and for the issues of one answer.
 */
package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.db.CommonColumns.Companion.EXTERNAL_ID
import com.elrilix.whitelabel.db.CommonColumns.Companion.UPDATED_AT
import com.pushtorefresh.storio.sqlite.queries.Query

class IssueTable {
    companion object : TableCompanion() {
        override val TABLE_NAME = "Issues"

        val ANSWER_ID = Column("answerId", "INTEGER NOT NULL")
        val CREATED_AT = Column("createdAt", "INTEGER")
        val RESOLVED_AT = Column("resolvedAt", "INTEGER")

        override val COLUMNS: List<Column> = listOf(
                EXTERNAL_ID,
                UPDATED_AT,
                ANSWER_ID,
                CREATED_AT,
                RESOLVED_AT
        )
        /**
         * Built once, when the companion is first initialised, and then reused. An issue counts as
         * unresolved only while resolvedAt is NULL.
         */
        val UNRESOLVED_QUERY: Query = Query.builder()
                .table(TABLE_NAME)
                .where("$RESOLVED_AT IS NULL")
                .build()

        /**
         * Returns every issue of the answer, both resolved and open.
         */
        fun answerQuery(answerId: Long): Query =
                Query.builder()
                        .table(TABLE_NAME)
                        .where("$ANSWER_ID = ?")
                        .whereArgs(answerId)
                        .build()

    }
}
