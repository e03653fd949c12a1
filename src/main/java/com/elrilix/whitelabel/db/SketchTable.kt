/*
 * Describes the Sketches table and builds StorIO SQLite queries that find sketch rows by owner,
 * matching the signature table column for column. An owner is a type text plus an id, and each
 * builder binds the owner type's dbValue as its first argument. Single-owner builders bind the id
 * too, while multi-owner builders put the ids into the where text. The IgnoreDeleted builders
 * leave out rows flagged with DELETED_VALUE.
 */
package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.model.SketchOwnerType
import com.pushtorefresh.storio.sqlite.queries.Query

class SketchTable {
    companion object : TableCompanion() {

        override val TABLE_NAME = "Sketches"

        val NAME = Column("name", "TEXT")
        val OWNER_ID = Column("ownerId", "INTEGER NOT NULL")
        val OWNER_TYPE = Column("owner", "TEXT NOT NULL")
        val EXTERNAL_IMAGE_ID = Column("externalImageId", "INTEGER")
        val IS_DELETED = Column("is_deleted", "INTEGER")
        val METADATA = Column("metadata", "TEXT")

        override val COLUMNS = listOf(
            CommonColumns.EXTERNAL_ID,
            CommonColumns.DIRTY_AT,
            NAME,
            OWNER_ID,
            OWNER_TYPE,
            EXTERNAL_IMAGE_ID,
            IS_DELETED,
            METADATA)

        /**
         * Inlined as the literal 1 into the where clauses below rather than passed through
         * whereArgs.
         */
        private const val DELETED_VALUE = 1

        /**
         * Does not look at is_deleted, so soft-deleted sketches are returned; the placeholders
         * take the dbValue, then the id.
         */
        fun ownerQuery(type: SketchOwnerType, ownerId: Long): Query {
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("$OWNER_TYPE = ? AND $OWNER_ID = ?")
                    .whereArgs(type.dbValue, ownerId)
                    .build()
        }

        /**
         * A row whose is_deleted is NULL counts as not deleted and is matched; only rows set to 1
         * are left out.
         */
        fun ownerQueryIgnoreDeleted(type: SketchOwnerType, ownerId: Long): Query {
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("$OWNER_TYPE = ? AND $OWNER_ID = ? AND ($IS_DELETED IS NULL OR $IS_DELETED != $DELETED_VALUE)")
                    .whereArgs(type.dbValue, ownerId)
                    .build()
        }

        /**
         * For ids [2, 9] the clause reads IN (2,9); the ids are part of the SQL text, and only the
         * dbValue is bound.
         */
        fun ownersQuery(type: SketchOwnerType, ownerIds: List<Long>): Query =
                Query.builder()
                        .table(TABLE_NAME)
                        .where("$OWNER_TYPE = ? AND $OWNER_ID IN (${ownerIds.joinToString(",") })")
                        .whereArgs(type.dbValue)
                        .build()

        /**
         * Same NULL rule as the single-owner variant: rows with a NULL is_deleted are kept; only
         * rows set to 1 are excluded.
         */
        fun ownersQueryIgnoreDeleted(type: SketchOwnerType, ownerIds: List<Long>): Query =
                Query.builder()
                        .table(TABLE_NAME)
                        .where("$OWNER_TYPE = ? AND ($IS_DELETED IS NULL OR $IS_DELETED != $DELETED_VALUE) AND $OWNER_ID IN (${ownerIds.joinToString(",") })")
                        .whereArgs(type.dbValue)
                        .build()
    }
}
