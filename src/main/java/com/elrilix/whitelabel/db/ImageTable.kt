/*
 * Defines the Images table for a TableCompanion and builds StorIO queries that find image rows by
 * owner (type plus id), by a list of owner ids, by owner or external id, or by filename. Each
 * lookup comes in two forms: a plain one that returns every matching row, and an IgnoreDeleted one
 * that also drops rows whose is_deleted equals DELETED_VALUE. The owner type is matched through
 * ImageOwnerType.dbValue, bound as a where argument, while lists of owner ids are written straight
 * into the SQL text.
 */
package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.db.CommonColumns.Companion.ACTIVE
import com.elrilix.whitelabel.db.CommonColumns.Companion.DIRTY_AT
import com.elrilix.whitelabel.db.CommonColumns.Companion.EXTERNAL_ID
import com.elrilix.whitelabel.model.ImageOwnerType
import com.pushtorefresh.storio.sqlite.queries.Query

class ImageTable {
    companion object : TableCompanion() {

        /**
         * The IgnoreDeleted queries place this value into the SQL string itself rather than
         * binding it, so changing it changes every one of their where clauses at once.
         */
        private const val DELETED_VALUE = 1
        override val TABLE_NAME: String = "Images"
        val UPLOAD_AT = Column("uploadAT", "INTEGER")
        val EXTERNAL_CONTACT = Column("externalContact", "TEXT")
        val USER = Column("user", "TEXT")
        val OWNER_ID = Column("ownerId", "INTEGER NOT NULL")
        /**
         * Holds ImageOwnerType.dbValue. Together with OWNER_ID it identifies the record an image
         * belongs to, and every owner query matches on both.
         */
        val OWNER_TYPE = Column("owner", "TEXT NOT NULL")
        val URL = Column("url", "TEXT")
        val FILENAME = Column("filename", "TEXT")
        val LAT = Column("lat", "REAL")
        val LNG = Column("lng", "REAL")
        val LOCATION_ACCURACY = Column("locationAccuracy", "REAL")
        val LOCATION_AGE = Column("locationAge", "REAL")
        val IS_VISIBLE = Column("is_visible", "INTEGER")
        val IS_DELETED= Column("is_deleted", "INTEGER")
        val METADATA = Column("metadata", "TEXT")
        /**
         * Three shared columns from CommonColumns plus all fourteen of this table's own columns.
         * IS_DELETED is a separate flag from the shared ACTIVE column, and only IS_DELETED is
         * checked by the queries below.
         */
        override val COLUMNS: List<Column> = listOf(
                EXTERNAL_ID,
                DIRTY_AT,
                USER,
                EXTERNAL_CONTACT,
                ACTIVE,
                OWNER_ID,
                OWNER_TYPE,
                URL,
                FILENAME,
                LAT,
                LNG,
                LOCATION_ACCURACY,
                LOCATION_AGE,
                UPLOAD_AT,
                IS_VISIBLE,
                IS_DELETED,
                METADATA
        )

        /**
         * Returns all images of one owner, deleted ones included. The two arguments bind in
         * placeholder order: the type's dbValue first, then the owner id.
         */
        fun ownerQuery(type: ImageOwnerType, ownerId: Long): Query =
                Query.builder()
                        .table(TABLE_NAME)
                        .where("$OWNER_TYPE = ? AND $OWNER_ID = ?")
                        .whereArgs(type.dbValue, ownerId)
                        .build()

        /**
         * A NULL is_deleted counts as not deleted, so only rows set to 1 are left out.
         */
        fun ownerQueryIgnoreDeleted(type: ImageOwnerType, ownerId: Long): Query =
                Query.builder()
                        .table(TABLE_NAME)
                        .where("$OWNER_TYPE = ? AND $OWNER_ID = ? AND ($IS_DELETED IS NULL OR $IS_DELETED != $DELETED_VALUE)")
                        .whereArgs(type.dbValue, ownerId)
                        .build()

        // Without an external id, -1 is used so that only the owner condition can match
        fun ownerOrExternalQuery(type: ImageOwnerType, ownerId: Long, externalId: Long?): Query =
                Query.builder()
                        .table(TABLE_NAME)
                        .where("($OWNER_TYPE = ? AND $OWNER_ID = ?) OR $EXTERNAL_ID = ?")
                        .whereArgs(type.dbValue, ownerId, externalId ?: -1)
                        .build()

        /**
         * The deleted check is repeated in both branches of the OR, so a row found through its
         * external id is also dropped when flagged. For example, with owner id 5 and a null
         * external id, the result is the non-deleted images of owner 5.
         */
        fun ownerOrExternalQueryIgnoreDeleted(type: ImageOwnerType, ownerId: Long, externalId: Long?): Query =
                Query.builder()
                    .table(TABLE_NAME)
                    .where("($OWNER_TYPE = ? AND $OWNER_ID = ? AND ($IS_DELETED IS NULL OR $IS_DELETED != $DELETED_VALUE)) OR ($EXTERNAL_ID = ? AND ($IS_DELETED IS NULL OR $IS_DELETED != $DELETED_VALUE))")
                    .whereArgs(type.dbValue, ownerId, externalId ?: -1)
                    .build()

        /**
         * The ids are joined into the SQL text rather than bound, so [3, 7] becomes "ownerId IN
         * (3,7)" and only the type is passed as an argument. An empty list gives "IN ()", which
         * SQLite treats as matching no row.
         */
        fun ownersQuery(type: ImageOwnerType, ownerIds: List<Long>): Query =
                Query.builder()
                        .table(TABLE_NAME)
                        .where("$OWNER_TYPE = ? AND $OWNER_ID IN (${ownerIds.joinToString(",")})")
                        .whereArgs(type.dbValue)
                        .build()

        /**
         * Same id handling as ownersQuery, with the deleted filter added before the IN list.
         */
        fun ownersQueryIgnoreDeleted(type: ImageOwnerType, ownerIds: List<Long>): Query =
                Query.builder()
                        .table(TABLE_NAME)
                        .where("$OWNER_TYPE = ? AND ($IS_DELETED IS NULL OR $IS_DELETED != $DELETED_VALUE) AND $OWNER_ID IN (${ownerIds.joinToString(",")})")
                        .whereArgs(type.dbValue)
                        .build()

        /**
         * Exact filename match that keeps deleted rows; filenameQueryIgnoreDeleted below is the
         * same query without them.
         */
        fun filenameQuery(filename: String): Query =
                Query.builder()
                        .table(TABLE_NAME)
                        .where("$FILENAME = ?")
                        .whereArgs(filename)
                        .build()

        fun filenameQueryIgnoreDeleted(filename: String): Query =
                Query.builder()
                        .table(TABLE_NAME)
                        .where("$FILENAME = ? AND ($IS_DELETED IS NULL OR $IS_DELETED != $DELETED_VALUE)")
                        .whereArgs(filename)
                        .build()
    }
}
