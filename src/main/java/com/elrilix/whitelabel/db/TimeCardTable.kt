/*
 * Describes the TimeCard SQLite table as columns with their SQL types, and builds StorIO queries
 * on it that select rows by the clock-in or clock-out columns. Callers use the companion directly,
 * with no instance needed.
 */
package com.elrilix.whitelabel.db

import com.pushtorefresh.storio.sqlite.queries.Query

class TimeCardTable {
    companion object : TableCompanion() {
        override val TABLE_NAME = "TimeCard"

        val IN = Column("in_date", "INTEGER")
        val MEAL_IN = Column("meal_in_date", "INTEGER")
        val MEAL_OUT = Column("meal_out_date", "INTEGER")
        val OUT = Column("out_date", "INTEGER")

        val SUPERVISOR_ID = Column("supervisor_id", "INTEGER")
        val TIMESHEET_ID = Column("timesheet_id", "INTEGER")

        val IN_LAT = Column("in_lat", "REAL")
        val IN_LNG = Column("in_lon", "REAL")
        val MEAL_IN_LAT = Column("meal_in_lat", "REAL")
        val MEAL_IN_LNG = Column("meal_in_lon", "REAL")
        val OUT_LAT = Column("out_lat", "REAL")
        val OUT_LNG = Column("out_lon", "REAL")
        val MEAL_OUT_LAT = Column("meal_out_lat", "REAL")
        val MEAL_OUT_LNG = Column("meal_out_lon", "REAL")

        val STATUS = Column("status", "TEXT")
        val TIMEZONE = Column("timezone", "TEXT")

        val EMPLOYEE_ID = Column("employee_id", "INTEGER")

        val IS_DELETED = Column("deleted", "INTEGER")

        override val COLUMNS = listOf(CommonColumns.EXTERNAL_ID, IN, MEAL_IN, MEAL_OUT, OUT, SUPERVISOR_ID, TIMESHEET_ID,
                IN_LAT, IN_LNG, MEAL_IN_LAT, MEAL_IN_LNG, OUT_LAT, OUT_LNG, MEAL_OUT_LAT, MEAL_OUT_LNG, STATUS,
                TIMEZONE, EMPLOYEE_ID, CommonColumns.ACTIVE, IS_DELETED, CommonColumns.UPDATED_AT,
                CommonColumns.DIRTY_AT)

        /**
         * Matches rows that have no OUT value and an IS_DELETED of 0. A row whose deleted flag is
         * NULL also fails to match, since NULL = 0 is not true in SQL.
         */
        fun openTimeCardQuery(): Query {
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("$OUT IS NULL AND $IS_DELETED = ?")
                    .whereArgs(0)
                    .build()
        }

        /**
         * BETWEEN includes both bounds, so a card whose IN equals todayEnd still matches.
         */
        fun todayTimeCards(todayStart: Long, todayEnd: Long): Query {
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("$IN BETWEEN ? AND ?")
                    .whereArgs(todayStart, todayEnd)
                    .build()
        }

        /**
         * The lower bound is latestTime, not the first parameter. With latestTime 1000 and
         * currentTime 5000 it matches IN values from 1000 to 5000. If latestTime exceeds
         * currentTime, nothing matches.
         */
        fun latestTimeCards(currentTime: Long, latestTime: Long): Query{
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("$IN BETWEEN ? AND ?")
                    .whereArgs(latestTime, currentTime)
                    .build()
        }
    }
}
