package com.elrilix.whitelabel.db

import com.pushtorefresh.storio.sqlite.queries.Query

/**
 * Schema for the Observations table. The observation's project and category are kept as their
 * server id and name, which is all an observation shows of them.
 */
class ObservationTable {
    companion object : TableCompanion() {
        override val TABLE_NAME = "Observations"

        val USER = Column("user", "TEXT")
        val CREATED_AT = Column("createdAt", "INTEGER")
        val PROJECT_ID = Column("projectId", "INTEGER NOT NULL")
        val PROJECT_NAME = Column("projectName", "TEXT NOT NULL")
        val CATEGORY_ID = Column("categoryId", "INTEGER")
        val CATEGORY_NAME = Column("categoryName", "TEXT NOT NULL")
        val CLIENT_OBJECT_KEY = Column("clientObjectKey", "TEXT NOT NULL")
        /**
         * The stored column name is spelt "synchronised"; always refer to it through this
         * constant.
         */
        val SYNCHRONIZED = Column("synchronised", "INTEGER")
        /**
         * The queries below select saved rows by comparing this column with 0.
         */
        val TEMPORARY = Column("temporary", "INTEGER NOT NULL")
        val LAT = Column("lat", "REAL")
        val LNG = Column("lng", "REAL")
        val LOCATION_ACCURACY = Column("locationAccuracy", "REAL")
        val LOCATION_AGE = Column("locationAge", "REAL")
        val QUESTIONS = Column("questions", "TEXT")
        val METADATA = Column("metadata", "TEXT")

        override val COLUMNS = listOf(
                CommonColumns.EXTERNAL_ID,
                CommonColumns.DIRTY_AT,
                CommonColumns.UPDATED_AT,
                CommonColumns.DELETED,
                USER,
                CREATED_AT,
                PROJECT_ID,
                PROJECT_NAME,
                CATEGORY_ID,
                CATEGORY_NAME,
                CLIENT_OBJECT_KEY,
                SYNCHRONIZED,
                TEMPORARY,
                LAT,
                LNG,
                LOCATION_ACCURACY,
                LOCATION_AGE,
                QUESTIONS,
                METADATA
        )

        /**
         * The saved (not temporary) and not deleted observations of a project, newest first.
         */
        fun observationsQuery(externalProjectId: Long): Query {
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("$PROJECT_ID = ? AND $TEMPORARY = ? AND ${CommonColumns.DELETED} = ?")
                    .whereArgs(externalProjectId, 0L, 0L)
                    .orderBy("$CREATED_AT DESC")
                    .build()
        }

        /**
         * The saved, not deleted observations the server already has, newest first; a batch report
         * is built from server ids.
         */
        fun observationsBatchQuery(): Query {
            // IS NOT NULL takes no placeholder, so whereArgs holds only the two zeros.
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("${CommonColumns.EXTERNAL_ID} IS NOT NULL AND $TEMPORARY = ? AND ${CommonColumns.DELETED} = ?")
                    .whereArgs(0L, 0L)
                    .orderBy("$CREATED_AT DESC")
                    .build()
        }

        /**
         * The observations with the given server ids, newest first. A null or empty list matches
         * nothing.
         */
        fun observationsBatchQueryInList(externalIds: List<Long>?): Query {
            // The ids are written into the SQL text, so no whereArgs are needed; for example, [3,
            // 7] gives "IN (3,7)". Unlike the other queries, this one does not leave out temporary
            // or deleted rows.
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("${CommonColumns.EXTERNAL_ID} IN (" + (externalIds ?: emptyList()).joinToString(",") + ")")
                    .orderBy("$CREATED_AT DESC")
                    .build()
        }
    }
}
