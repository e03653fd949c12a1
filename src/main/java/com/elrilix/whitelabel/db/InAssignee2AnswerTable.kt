/*
 * Defines the InAssignee2Answer table, which links an assignee to an answer stored under a local
 * answer id and an answer id, and builds StorIO queries for its rows. Each query matches a row on
 * either of the two answer id columns.
 */
package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.db.CommonColumns.Companion.DELETED
import com.elrilix.whitelabel.db.CommonColumns.Companion.DIRTY_AT
import com.elrilix.whitelabel.db.CommonColumns.Companion.EXTERNAL_ID
import com.pushtorefresh.storio.sqlite.queries.Query

class InAssignee2AnswerTable {

    companion object : TableCompanion() {
        override val TABLE_NAME = "InAssignee2Answer"
        val CREATED_DATE = Column("createdDate", "INTEGER NOT NULL")
        /**
         * The constant is named ASSIGNEE_ID, but the column it maps to is called user.
         */
        val ASSIGNEE_ID = Column("user", "TEXT")
        val LOCAL_ANSWER_ID = Column("localAnswerId", "TEXT")
        val ANSWER_ID = Column("answerId", "TEXT")
        val METADATA = Column("metadata", "TEXT")

        override val COLUMNS: List<Column> = listOf(
                EXTERNAL_ID,
                DIRTY_AT,
                CREATED_DATE,
                DELETED,
                ASSIGNEE_ID,
                LOCAL_ANSWER_ID,
                ANSWER_ID,
                METADATA
        )

        /**
         * Matches a row when either id fits, whatever its deleted flag.
         */
        fun answerQuery(answerId: Long?, externalAnswerId: Long?): Query =
                Query.builder()
                        .table(TABLE_NAME)
                        .where("$LOCAL_ANSWER_ID = ? OR $ANSWER_ID = ? ")
                        .whereArgs(answerId, externalAnswerId)
                        .build()

        /**
         * Same match as answerQuery, but keeps only rows whose deleted flag equals 0; the 0 is
         * bound as the third argument.
         */
        fun answerNotDeletedQuery(answerId: Long?, externalAnswerId: Long?): Query =
                Query.builder()
                        .table(TABLE_NAME)
                        .where("($LOCAL_ANSWER_ID = ? OR $ANSWER_ID = ? ) AND $DELETED = ?")
                        .whereArgs(answerId, externalAnswerId, 0)
                        .build()


        /**
         * Ids are joined into the SQL text, e.g. [1, 2] and [9] give "localAnswerId IN (1,2) OR
         * answerId IN (9)". Unlike the single-id overload, this one also keeps only rows whose
         * deleted flag is 0. An empty list turns its IN test into one that matches nothing.
         */
        fun answerQuery(answerIds: List<Long>, externalAnswerIds: List<Long>): Query =
                Query.builder()
                        .table(TABLE_NAME)
                        .where("($LOCAL_ANSWER_ID IN (${answerIds.joinToString(",")}) OR $ANSWER_ID IN (${externalAnswerIds.joinToString(",")})) AND $DELETED = ?")
                        .whereArgs(0)
                        .build()
    }

}
