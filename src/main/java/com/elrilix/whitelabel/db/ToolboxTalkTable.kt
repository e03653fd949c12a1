/*
 * Declares the ToolboxTalk table schema, with NOT NULL constraints on the key, the created and
 * start dates, the project, the topic and the temporary flag. It also builds one StorIO query that
 * lists a project's talks.
 */
package com.elrilix.whitelabel.db

import com.pushtorefresh.storio.sqlite.queries.Query

class ToolboxTalkTable {
    companion object : TableCompanion() {
        override val TABLE_NAME = "ToolboxTalk"

        val CLIENT_OBJECT_KEY: Column = Column("clientObjectKey", "TEXT NOT NULL")
        val CREATED_DATE: Column = Column("createdDate", "INTEGER NOT NULL")
        val START_DATE: Column = Column("startDate", "INTEGER NOT NULL")
        val END_DATE: Column = Column("endDate", "INTEGER")
        val PROJECT_ID: Column = Column("projectId", "INTEGER NOT NULL")
        val TOPIC_ID: Column = Column("topicId", "INTEGER NOT NULL")
        val USER_ID: Column = Column("userId", "INTEGER")
        /**
         * TEMPORARY is an INTEGER flag, and projectQuery keeps only rows where it is 0.
         */
        val TEMPORARY: Column = Column("temporary", "INTEGER NOT NULL")

        /**
         * The location columns are nullable REAL, so a talk can be stored without a position or
         * its accuracy and age.
         */
        val LAT: Column = Column("lat", "REAL")
        val LNG: Column = Column("lng", "REAL")
        val LOCATION_ACCURACY: Column = Column("locationAccuracy", "REAL")
        val LOCATION_AGE: Column = Column("locationAge", "REAL")

        val SYNCHRONIZED: Column =  Column("synchronised", "INTEGER")

        val METADATA = Column("metadata", "TEXT")

        override val COLUMNS = listOf(CommonColumns.EXTERNAL_ID,
                CommonColumns.UPDATED_AT, CommonColumns.DIRTY_AT, CommonColumns.DELETED, CLIENT_OBJECT_KEY,
                CREATED_DATE, START_DATE, END_DATE, PROJECT_ID, TOPIC_ID, USER_ID, TEMPORARY,
                LAT, LNG, LOCATION_ACCURACY, LOCATION_AGE, SYNCHRONIZED, METADATA)

        /*
            Returns the query, for use by StorIO, for all non-temporary entries in a project
         */
        fun projectQuery(projectId: Long): Query {
            // The newest createdDate comes first. Rows with DELETED equal to 1 are dropped and any
            // other value passes, but a NULL DELETED fails the != test in SQL.
            return Query.builder()
                    .table(TABLE_NAME)
                    .orderBy("${CREATED_DATE} DESC")
                    .where("${PROJECT_ID} = ? AND $TEMPORARY = ?" +
                            "AND ${CommonColumns.DELETED} != ?")
                    .whereArgs(projectId, 0L, 1L)
                    .build()
        }
    }
}
