/*
 * Tracks the sync state of local objects in the Synchronizations table and builds StorIO SQLite
 * queries over it. isDirty and isDirtyOrNotSynchronized pick rows still waiting to be sent, using
 * DIRTY_AT and STATUS; the other builders find a row by type and local id, or rows by owner. The
 * methods sit above the columns they use, which works because the companion's properties are
 * initialized before any of its methods can run.
 */
package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.pushtorefresh.storio.sqlite.queries.Query

class SynchronizationTable {
    companion object : TableCompanion() {
        /**
         * Only a positive dirty_at counts, so a row with dirty_at NULL or 0 is not returned.
         */
        fun isDirty(): Query =
                Query.builder()
                        .table(TABLE_NAME)
                        .where("${CommonColumns.DIRTY_AT} IS NOT NULL AND ${CommonColumns.DIRTY_AT} > 0")
                        .build()

        /**
         * Also takes rows whose status is exactly 0: dirty_at NULL with status 0 is returned, but
         * dirty_at 0 with status NULL is not.
         */
        fun isDirtyOrNotSynchronized(): Query =
                Query.builder()
                        .table(TABLE_NAME)
                        .where("(${CommonColumns.DIRTY_AT} IS NOT NULL AND ${CommonColumns.DIRTY_AT} > 0) OR ($STATUS IS NOT NULL AND $STATUS = 0)")
                        .build()

        fun typeIdQuery(type: SynchronizationType, localId: Long): Query =
            Query.builder()
                    .table(TABLE_NAME)
                    .where("$TYPE = ? AND $LOCAL_ID = ?")
                    .whereArgs(type.dbValue, localId)
                    .build()

        /**
         * The owner type column is compared with the SynchronizationType's dbValue, and the owner
         * id fills the second placeholder.
         */
        fun ownerQuery(type: SynchronizationType, ownerId: Long): Query {
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("$OWNER_TYPE = ? AND $OWNER_ID = ?")
                    .whereArgs(type.dbValue, ownerId)
                    .build()
        }

        /**
         * The ids are joined into the SQL text, so [4, 5] gives IN (4,5), and only the type is a
         * bound argument.
         */
        fun ownersQuery(type: SynchronizationType, ownerIds: List<Long>): Query =
                Query.builder()
                        .table(TABLE_NAME)
                        .where("$OWNER_TYPE = ? AND $OWNER_ID IN (${ownerIds.joinToString(",") })")
                        .whereArgs(type.dbValue)
                        .build()

        override val TABLE_NAME = "Synchronizations"

        val TYPE = Column("type", "TEXT") // maps to SynchronizationType.dbValue
        // Local id of the synchronized object; together with TYPE it identifies the row.
        val LOCAL_ID = Column("localId", "INTEGER NOT NULL")
        val OWNER_TYPE = Column("ownerType", "TEXT")
        val OWNER_ID = Column("ownerId", "INTEGER")
        val EXTERNAL_OWNER_ID = Column("externalOwnerId", "INTEGER")
        val NAME = Column("name", "TEXT")
        val SYNCH_TIME = Column("synchTime", "INTEGER")
        // 0 = not synchronized; may be null.
        val STATUS = Column("status", "INTEGER")

        override val COLUMNS = listOf(
                TYPE,
                LOCAL_ID,
                CommonColumns.EXTERNAL_ID,
                CommonColumns.DIRTY_AT,
                OWNER_TYPE,
                OWNER_ID,
                EXTERNAL_OWNER_ID,
                NAME,
                SYNCH_TIME,
                STATUS
        )
    }
}
