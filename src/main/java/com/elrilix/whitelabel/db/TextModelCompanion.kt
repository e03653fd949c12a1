/*
 * Gives text-like tables a fixed column set, with subclasses supplying only TABLE_NAME. Its
 * queries find rows tied to an answer through either the local answerId or the externalAnswerId,
 * and every query leaves out deleted rows.
 */
package com.elrilix.whitelabel.db

import com.pushtorefresh.storio.sqlite.queries.Query

abstract class TextModelCompanion : TableCompanion() {
    val UPDATED_AT = Column("updateAt", "INTEGER")
    val CREATED_AT = Column("createdAt", "INTEGER")
    val EXTERNAL_CONTACT = Column("externalContact", "TEXT")
    val USER = Column("user", "TEXT")
    val ANSWER_ID = Column("answerId", "INTEGER")
    val TEXT = Column("text", "TEXT NOT NULL")
    val EXTERNAL_ANSWER_ID = Column("externalAnswerId", "INTEGER")
    val IS_VISIBLE = Column("is_visible", "INTEGER")
    val METADATA = Column("metadata", "TEXT")

    /**
     * These column vals must stay declared above COLUMNS, because initializers run in order and
     * any declared later would still be null when this list is built. Including DIRTY_AT and
     * DELETED makes HAS_DIRTY_FIELD true and makes ACTIVE_QUERY filter out deleted rows.
     */
    override val COLUMNS = listOf(
        CommonColumns.EXTERNAL_ID,
        EXTERNAL_CONTACT,
        USER,
        CommonColumns.DIRTY_AT,
        CommonColumns.ACTIVE,
        CommonColumns.DELETED,
        ANSWER_ID,
        TEXT,
        EXTERNAL_ANSWER_ID,
        UPDATED_AT,
        CREATED_AT,
        IS_VISIBLE,
        METADATA
    )

    /**
     * A null id is bound as -1, so it matches only rows whose stored id is -1 and never becomes an
     * IS NULL test; answerQuery does the same.
     */
    fun answerExternalQuery(externalAnswerId: Long?): Query {
        return Query.builder()
            .table(TABLE_NAME)
            .where("($EXTERNAL_ANSWER_ID = ?) AND ${CommonColumns.DELETED} = ?")
            .whereArgs(externalAnswerId ?: -1L, 0L)
            .build()
    }

    fun answerQuery(answerId: Long?, externalAnswerId: Long?): Query {
        return Query.builder()
            .table(TABLE_NAME)
            .where("($ANSWER_ID = ? OR $EXTERNAL_ANSWER_ID = ?) AND ${CommonColumns.DELETED} = ?")
            .whereArgs(answerId ?: -1L, externalAnswerId ?: -1L, 0L)
            .build()
    }

    fun answerQuery(answerIds: List<Long>, externalAnswerIds: List<Long>): Query {
        return Query.builder()
            .table(TABLE_NAME)
            .where("($ANSWER_ID IN (" + answerIds.joinToString(",") + ") OR $EXTERNAL_ANSWER_ID IN (" + externalAnswerIds.joinToString(
                ","
            ) + ")) AND ${CommonColumns.DELETED} = ?")
            .whereArgs(0)
            .build()
    }

    /**
     * For answerId 5 and ids [1, 2] this selects that answer's undeleted rows other than 1 and 2,
     * and an empty ids list renders NOT IN (), which excludes nothing.
     */
    fun notInSetQuery(answerId: Long, ids: List<Long>): Query {
        return Query.builder()
            .table(TABLE_NAME)
            .where("${ANSWER_ID} = ? AND ${CommonColumns._ID} NOT IN (" + ids.joinToString(",") + ") AND ${CommonColumns.DELETED} = ?")
            .whereArgs(answerId, 0L)
            .build()
    }
}
