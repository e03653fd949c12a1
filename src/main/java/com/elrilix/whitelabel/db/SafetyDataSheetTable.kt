/*
 * Describes the safety data sheet table as named columns with SQLite types, offers an SQL
 * statement that blanks updatedAt for every row, and builds StorIO queries over sheets not marked
 * deleted, ordered by name. Project membership lives in one text column that holds a sheet's
 * project ids, and projectQuery leaves the test of it to whereIdInList.
 */
package com.elrilix.whitelabel.db

import com.pushtorefresh.storio.sqlite.queries.Query

class SafetyDataSheetTable {
    companion object : TableCompanion() {
        override val TABLE_NAME = "SafetyDataSheet"

        /**
         * Holds a sheet's project ids in one text value; it is NOT NULL, so every row must carry a
         * value here.
         */
        val PROJECT_IDS = Column("projectIds", "TEXT NOT NULL")
        val FILE_ID = Column("id", "INTEGER")
        val FILE_URL = Column("url", "TEXT")
        val FILE_FILE = Column("file", "TEXT")
        val TOXIC_CHEMICAL = Column("toxic_chemical", "TEXT")
        val HAZARDS = Column("hazards", "TEXT")
        val WHMIS_PHYSICAL_HAZARDS = Column("whmis_physical_hazards", "TEXT")
        val WHMIS_HEALTH_HAZARDS = Column("whmis_health_hazards", "TEXT")
        val HEALTH = Column("health", "TEXT")
        val FLAMMABILITY = Column("flammability", "TEXT")
        val PHYSICAL_HAZARDS = Column("physical_hazards", "TEXT")
        val PPE = Column("ppe", "TEXT")
        val NAME = Column("name", "TEXT")
        val MANUFACTURER = Column("manufacturer", "TEXT")
        val ISSUE_DATE = Column("issue_date", "TEXT")
        val REVIEW_DATE = Column("review_date", "TEXT")
        val CLIENT_OBJECT_KEY = Column("client_object_key", "TEXT NOT NULL")
        val ARCHIVE_NOTES = Column("archive_notes", "TEXT")
        val APPLICATION = Column("application", "INTEGER NOT NULL")
        val CLIENT = Column("client", "INTEGER NOT NULL")
        val PREVIOUS_VERSION = Column("previous_version", "INTEGER")

        /**
         * Unlike the report tables, the shared columns here include active and deleted but not
         * dirtyAt.
         */
        override val COLUMNS = listOf (
                CommonColumns.EXTERNAL_ID,
                CommonColumns.ACTIVE,
                CommonColumns.DELETED,
                CommonColumns.UPDATED_AT,
                PROJECT_IDS,
        FILE_ID,
        FILE_URL,
        FILE_FILE,
        TOXIC_CHEMICAL,
        HAZARDS,
        WHMIS_PHYSICAL_HAZARDS,
        WHMIS_HEALTH_HAZARDS,
        HEALTH,
        FLAMMABILITY,
        PHYSICAL_HAZARDS,
        PPE,
        NAME,
        MANUFACTURER,
        ISSUE_DATE,
        REVIEW_DATE,
        CLIENT_OBJECT_KEY,
        ARCHIVE_NOTES,
        APPLICATION,
        CLIENT,
        PREVIOUS_VERSION
        )

        // Clears `updatedAt` of every row in the table.
        val CLEAR_TABLE_DATE_UPDATE = "UPDATE $TABLE_NAME SET ${CommonColumns.UPDATED_AT} = NULL;"

        /**
         * The test deleted = 0 is false for NULL, so rows whose deleted value is NULL are left
         * out, in contrast to the reports paging query. Results sort by name ascending.
         */
        fun projectQuery(projectId: Long): Query{
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("${CommonColumns.DELETED} = 0 AND ${whereIdInList(PROJECT_IDS, projectId)}")
                    .orderBy(NAME.name)
                    .build()
        }

        /**
         * Follows the same deleted rule and name ordering as projectQuery, with no project filter.
         */
        fun allQuery(): Query{
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("${CommonColumns.DELETED} = 0")
                    .orderBy(NAME.name)
                    .build()
        }
    }
}
