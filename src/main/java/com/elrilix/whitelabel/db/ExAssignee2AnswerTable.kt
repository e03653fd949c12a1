/*
 * Describes the ExAssignee2Answer table, which links answers to external contacts, each side held
 * by a local and an external id, with a responded flag and soft deletion through DELETED. Its
 * queries find an answer's link rows by local or external answer id, with or without the deleted
 * rows.
 */
package com.elrilix.whitelabel.db

import com.pushtorefresh.storio.sqlite.queries.Query

class ExAssignee2AnswerTable {
    companion object : TableCompanion() {
        override val TABLE_NAME: String = "ExAssignee2Answer"
        val CREATED_DATE = Column("createdDate", "INTEGER NOT NULL")
        val LOCAL_ANSWER_ID = Column("localAnswerId", "TEXT")
        val ANSWER_ID = Column("answerId", "TEXT")
        val LOCAL_EXTERNAL_CONTACT = Column("localExternalContactId", "TEXT")
        val EXTERNAL_CONTACT = Column("externalContactId", "TEXT")
        val RESPONDED = Column("hasResponded", "INTEGER NOT NULL DEFAULT 0")
        val METADATA = Column("metadata", "TEXT")
        override val COLUMNS: List<Column> = listOf(CommonColumns.EXTERNAL_ID,  CommonColumns.UPDATED_AT, CommonColumns.DIRTY_AT, CommonColumns.DELETED, CREATED_DATE, LOCAL_ANSWER_ID, ANSWER_ID, LOCAL_EXTERNAL_CONTACT, EXTERNAL_CONTACT, RESPONDED, METADATA)

        /**
         * Includes deleted rows; both ids are bound as given, nulls included.
         */
        fun answerQuery(answerId: Long?, externalAnswerId: Long?): Query {
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("$LOCAL_ANSWER_ID = ? OR $ANSWER_ID = ? ")
                    .whereArgs(*arrayOf(answerId, externalAnswerId))
                    .build()
        }

        /**
         * Same as answerQuery, but binds 0 for DELETED, so only rows not marked deleted match.
         */
        fun answerNotDeletedQuery(answerId: Long?, externalAnswerId: Long?): Query {
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("($LOCAL_ANSWER_ID = ? OR $ANSWER_ID = ? ) AND ${CommonColumns.DELETED} = ?")
                    .whereArgs(*arrayOf(answerId, externalAnswerId,0))
                    .build()
        }

        /**
         * The ids are written into the SQL text, so [4, 5] becomes IN (4,5); only the deleted flag
         * is bound.
         */
        fun answerQuery(answerIds: List<Long>, externalAnswerIds: List<Long>): Query {
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("($LOCAL_ANSWER_ID IN (" + answerIds.joinToString(",") + ") OR $ANSWER_ID IN (" + externalAnswerIds.joinToString(",") + ")) AND ${CommonColumns.DELETED} = ?")
                    .whereArgs(*arrayOf(0))
                    .build()
        }
    }


}
