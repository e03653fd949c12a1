/*
 * Describes the FileAttachments table and builds StorIO queries that find attachments by owner id
 * and owner type. Every query binds the owner type's dbValue as an argument, while lists of owner
 * ids are joined with commas straight into an IN clause. This table marks removal through its own
 * isDeleted column rather than CommonColumns.DELETED. Only the IgnoreDeleted variants filter on
 * that column.
 */
package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.model.FileAttachmentOwnerType
import com.pushtorefresh.storio.sqlite.queries.Query

class FileAttachmentTable {
    companion object : TableCompanion() {
        override val TABLE_NAME = "FileAttachments"

        val NAME: Column = Column("name", "TEXT")
        val SIZE: Column = Column("size", "REAL")
        val EXTENSION: Column = Column("extension", "TEXT")
        val MIME_TYPE: Column = Column("mimeType", "TEXT")
        val PATH: Column = Column("path", "TEXT")
        val URL: Column = Column("url", "TEXT")
        val USER: Column = Column("user", "TEXT")
        val OWNER_ID: Column = Column("ownerId", "INTEGER NOT NULL")
        val OWNER_TYPE: Column = Column("ownerType", "TEXT NOT NULL")
        val UPLOADED_AT: Column = Column("uploadedAt", "INTEGER")
        val LAT: Column = Column("lat", "REAL")
        val LNG: Column = Column("lng", "REAL")
        val LOCATION_ACCURACY: Column = Column("locationAccuracy", "REAL")
        val LOCATION_AGE: Column = Column("locationAge", "REAL")

        val IS_DELETED: Column = Column("isDeleted", "INTEGER")

        /**
         * This value is written as a literal into the IgnoreDeleted where clauses. A row counts as
         * deleted only when isDeleted equals this exact value, so 0, 2 or NULL all count as
         * present.
         */
        const val DELETED_VALUE = 1
        val METADATA: Column = Column("metadata", "TEXT")
        val EXTERNAL_CONTACT: Column = Column("externalContact", "TEXT")

        override val COLUMNS = listOf(
                CommonColumns.EXTERNAL_ID,
                CommonColumns.DIRTY_AT,
                CommonColumns.ACTIVE,
                NAME,
                SIZE,
                EXTENSION,
                MIME_TYPE,
                PATH,
                URL,
                USER,
                OWNER_ID,
                OWNER_TYPE,
                UPLOADED_AT,
                LAT,
                LNG,
                EXTERNAL_CONTACT,
                LOCATION_ACCURACY,
                LOCATION_AGE,
                IS_DELETED,
                METADATA
        )

        fun ownersQuery(ownerIds: List<Long>, type: FileAttachmentOwnerType): Query {
            // Long ids join as plain digits, so [4, 9] gives IN (4,9). An empty list gives IN (),
            // which SQLite accepts and which matches no row.
            val ids = ownerIds.joinToString(separator = ",")
            val where = "$OWNER_ID IN ($ids) AND $OWNER_TYPE = ?"
            return Query.builder()
                    .table(TABLE_NAME)
                    .where(where)
                    .whereArgs(type.dbValue)
                    .build()
        }

        /**
         * Rows whose IS_DELETED is NULL are kept as not deleted; only rows equal to
         * DELETED_VALUE are left out.
         */
        fun ownerQueryIgnoreDeleted(ownerId: Long, type: FileAttachmentOwnerType): Query {
            val where = "$OWNER_ID = ? AND $OWNER_TYPE = ? AND ($IS_DELETED IS NULL OR $IS_DELETED != $DELETED_VALUE)"
            return Query.builder()
                    .table(TABLE_NAME)
                    .where(where)
                    .whereArgs(ownerId, type.dbValue)
                    .build()
        }

        fun ownersQueryIgnoreDeleted(ownerIds: List<Long>, type: FileAttachmentOwnerType): Query {
            val ids = ownerIds.joinToString(separator = ",")
            // The IS NULL test is needed because in SQL NULL != 1 yields NULL, not true. Without
            // it, rows that never had isDeleted set would be dropped.
            val where = "$OWNER_TYPE = ? AND ($IS_DELETED IS NULL OR $IS_DELETED != $DELETED_VALUE) AND $OWNER_ID IN ($ids)"
            return Query.builder()
                    .table(TABLE_NAME)
                    .where(where)
                    .whereArgs(type.dbValue)
                    .build()
        }

        /**
         * Unlike ownerQueryIgnoreDeleted, this query returns deleted rows too.
         */
        fun ownerQuery(ownerId: Long, type: FileAttachmentOwnerType): Query {
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("$OWNER_ID = ? AND $OWNER_TYPE = ?")
                    .whereArgs(ownerId, type.dbValue)
                    .build()
        }

        /**
         * Uses the same filter as ownersQuery but caps the result at one row. With no orderBy,
         * SQLite decides which owner's attachment comes back, so the result only reliably shows
         * whether any match exists.
         */
        fun ownersQueryWithLimit(ownerIds: List<Long>, type: FileAttachmentOwnerType): Query {
            val ids = ownerIds.joinToString(separator = ",")
            val where = "$OWNER_ID IN ($ids) AND $OWNER_TYPE = ?"
            return Query.builder().table(TABLE_NAME)
                    .where(where)
                    .whereArgs(type.dbValue)
                    .limit(1).build()
        }

    }

}
