/*
 * Declares the News table's columns and builds two StorIO queries for news that is live today.
 * Each query is rebuilt whenever its property is read, so "today" follows the clock. Both queries
 * share the same date window and the same active and not-deleted filters. They differ only in the
 * viewed or immediate filter and in ordering. Stored dates are compared with local midnight in
 * epoch milliseconds.
 */
package com.elrilix.whitelabel.db

import com.pushtorefresh.storio.sqlite.queries.Query
import java.text.SimpleDateFormat
import java.util.Date

class NewsTable {

    companion object : TableCompanion() {

        val TITLE = Column("title", "TEXT NOT NULL")
        val DESCRIPTION = Column("description", "TEXT NOT NULL")
        val IMAGE_URL = Column("imageURL", "TEXT")
        val VIDEO_URL = Column("videoURL", "TEXT")
        val START_DATE = Column("startDate", "INTEGER NOT NULL")
        val END_DATE = Column("endDate", "INTEGER")
        val VIEWED = Column("viewed", "INTEGER NOT NULL")
        val IMMEDIATE = Column("immediate", "INTEGER")
        val CLIENT_ID = Column("clientId", "INTEGER")
        val CLIENT_OBJECT_KEY = Column("clientObjectKey", "TEXT NOT NULL")
        val UPDATED_AT = Column("updatedAt", "INTEGER")
        val IS_DELETED = Column("is_deleted", "INTEGER")
        val PROJECT_IDS = Column("projectIds", "TEXT")

        override val TABLE_NAME = "News"

        /**
         * Lists every column of the table, with the two shared CommonColumns first.
         */
        override val COLUMNS = listOf(
            CommonColumns.EXTERNAL_ID,
            CommonColumns.ACTIVE,
            TITLE,
            DESCRIPTION,
            IMAGE_URL,
            VIDEO_URL,
            START_DATE,
            END_DATE,
            VIEWED,
            IMMEDIATE,
            CLIENT_ID,
            CLIENT_OBJECT_KEY,
            UPDATED_AT,
            IS_DELETED,
            PROJECT_IDS
        )

        /**
         * Selects unviewed (0), active (1), not-deleted (0) news whose window covers today. The
         * ORDER BY rides inside the where string, so immediate items come first and then the most
         * recently updated.
         */
        val UNVIEWED_TODAY_QUERY : Query
            get() {
                // Format and re-parse to drop the time of day, leaving today's midnight
                val format = SimpleDateFormat("MM/dd/yyyy")
                // SimpleDateFormat uses the default time zone, so midnight is local. For example,
                // an item whose startDate is 10:00 today is left out, because 10:00 is later than
                // midnight.
                val today = format.parse(format.format(Date()))
                // A null endDate leaves the item open-ended, so it still counts as today's news.
                return Query.builder()
                    .table(TABLE_NAME)
                    .where("($START_DATE <= ? AND ($END_DATE IS NULL OR $END_DATE >= ?)) AND ($VIEWED = ?) AND ${CommonColumns.ACTIVE} = ? AND $IS_DELETED = ? ORDER BY $IMMEDIATE DESC, $UPDATED_AT DESC")
                    .whereArgs(today.time, today.time, 0L, 1L, 0L)
                    .build()
            }

        /**
         * Uses the same window and flags but selects immediate = 1 whatever the viewed value, with
         * no ordering.
         */
        val IMMEDIATE_TODAY_QUERY : Query
            get() {
                // Format and re-parse to drop the time of day, leaving today's midnight
                val format = SimpleDateFormat("MM/dd/yyyy")
                val today = format.parse(format.format(Date()))
                return Query.builder()
                    .table(TABLE_NAME)
                    .where("($START_DATE <= ? AND ($END_DATE IS NULL OR $END_DATE >= ?)) AND ($IMMEDIATE = ?) AND ${CommonColumns.ACTIVE} = ? AND $IS_DELETED = ?")
                    .whereArgs(today.time, today.time, 1L, 1L, 0L)
                    .build()
            }

    }

}
