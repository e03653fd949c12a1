/*
 * Describes the reports table as named columns with SQLite types and builds StorIO queries that
 * list a project's reports newest first. Both queries keep only rows whose temporary flag is 0,
 * and the paged one also drops deleted rows and reads a window of them.
 */
package com.elrilix.whitelabel.db

import com.pushtorefresh.storio.sqlite.queries.Query

class ReportTable {
    companion object : TableCompanion() {
        override val TABLE_NAME = "Reports"

        val FORM_ID = Column("formId", "INTEGER NOT NULL")
        val PROJECT_ID = Column("projectId", "INTEGER NOT NULL")
        val USER_ID = Column("userId", "INTEGER NOT NULL")
        val IS_DELETED = Column("deleted", "INTEGER")
        val CREATED_DATE = Column("createdDate", "INTEGER NOT NULL")
        val LAT = Column("lat", "REAL")
        val LNG = Column("lng", "REAL")
        val LOCATION_ACCURACY = Column("locationAccuracy", "REAL")
        val LOCATION_AGE = Column("locationAge", "REAL")
        val CLIENT_OBJECT_KEY = Column("clientObjectKey", "TEXT NOT NULL")
        val TEMPORARY = Column("temporary", "INTEGER NOT NULL")
        val IS_VISIBLE = Column("is_visible", "INTEGER")
        val SYNCHRONIZED = Column("synchronised", "INTEGER")
        val METADATA = Column("metadata", "TEXT")
        val REQUIRED_ALERT = Column("requiredAlert", "INTEGER")
        val IS_NEW = Column("isNew", "INTEGER")

        /**
         * The shared dirtyAt column is listed but the shared active one is not, and deletion is
         * held in this table's own deleted column.
         */
        override val COLUMNS = listOf(
                CommonColumns.EXTERNAL_ID,
                CommonColumns.DIRTY_AT,
                CommonColumns.UPDATED_AT,
                FORM_ID,
                PROJECT_ID,
                USER_ID,
                CREATED_DATE,
                IS_DELETED,
                LAT,
                LNG,
                LOCATION_ACCURACY,
                LOCATION_AGE,
                CLIENT_OBJECT_KEY,
                TEMPORARY,
                IS_VISIBLE,
                SYNCHRONIZED,
                METADATA,
                REQUIRED_ALERT,
                IS_NEW
        )

        /**
         * No deleted filter is applied here, so rows with deleted set to 1 are still returned,
         * unlike in the paged query below.
         */
        fun reportsQuery(projectId: Long): Query {
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("$PROJECT_ID = ? AND $TEMPORARY = ?")
                    .whereArgs(projectId, 0L)
                    .orderBy("$CREATED_DATE DESC")
                    .build()
        }

        /**
         * Rows with a NULL deleted value count as not deleted, so only rows storing 1 are left
         * out. Page n of size 20 uses offset 20*n.
         */
        fun reportsQueryNotTemporaryWithOffset(projectId: Long, limit: Int, offset: Int): Query{
            // StorIO's limit takes the offset first and the row count second, the reverse of this
            // function's parameter order. With limit 20 and offset 40, rows 41 to 60 of the
            // newest-first list come back.
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("$PROJECT_ID = ? AND $TEMPORARY = ? AND ($IS_DELETED IS NULL OR $IS_DELETED != ?)")
                    .whereArgs(projectId, 0L, 1L)
                    .orderBy("$CREATED_DATE DESC")
                    .limit(offset, limit)
                    .build()
        }
    }
}
