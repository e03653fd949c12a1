/*
 * Describes a table of per-field report answers as named columns with SQLite types, and builds
 * StorIO Query objects that read its rows. Each query function picks rows by local report id,
 * external report id, form field id or dirty state, and writes the column objects straight into
 * the where text. Functions taking single ids bind them as arguments, while the list functions
 * join the ids into the SQL text itself.
 */
package com.elrilix.whitelabel.db

import com.pushtorefresh.storio.sqlite.queries.Query

class ReportFieldTable {
    companion object : TableCompanion() {
        override val TABLE_NAME = "ReportFields"

        val FIELD_ID = Column("fieldId", "INTEGER NOT NULL")
        val EXTERNAL_REPORT_ID = Column("externalReportId", "INTEGER")
        val REPORT_ID = Column("reportId", "INTEGER")
        val SET_ID = Column("setId", "INTEGER")
        val TEXT = Column("text", "TEXT")
        val DATE = Column("date", "TEXT")
        val TIME = Column("time", "TEXT")
        val MULTI_ANSWERS = Column("multi_answers", "TEXT")
        val METADATA = Column("metadata", "TEXT")
        val CHOSEN_ANSWER = Column("chosen_answer", "INTEGER")

        override val COLUMNS = listOf (
                CommonColumns.EXTERNAL_ID,
                CommonColumns.DIRTY_AT,
                CommonColumns.ACTIVE,
                CommonColumns.UPDATED_AT,
                FIELD_ID,
                EXTERNAL_REPORT_ID,
                REPORT_ID,
                SET_ID,
                TEXT,
                DATE,
                TIME,
                MULTI_ANSWERS,
                METADATA,
                CHOSEN_ANSWER
        )

        /**
         * A row matches when either id matches, and a null id becomes -1. With localReportId 5 and
         * externalReportId null, the args are (5, -1), so rows are found through reportId 5 alone
         * unless some row stores -1.
         */
        fun reportQuery(localReportId: Long?, externalReportId: Long?): Query {
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("$REPORT_ID = ? OR $EXTERNAL_REPORT_ID = ?")
                    .whereArgs(localReportId ?:-1, externalReportId ?:-1)
                    .build()
        }

        /**
         * The ids are written into the SQL rather than bound, so lists [3, 4] and [9] give
         * reportId IN (3,4) OR externalReportId IN (9); as Long values they carry only digits and
         * minus signs.
         */
        fun reportQuery(localReportId: List<Long>, externalReportId: List<Long>): Query {
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("$REPORT_ID IN (${localReportId.joinToString(",")}) OR $EXTERNAL_REPORT_ID IN (${externalReportId.joinToString(",")})")
                    .build()
        }

        /**
         * Returns only the rows of that report with that form field; null ids become -1 as
         * above.
         */
        fun getReportFieldByReportAndFormField(localReportId: Long?, formFieldId: Long?): Query {
            // Unlike reportQuery, this query does not look at the external report id, and both
            // conditions must hold.
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("$REPORT_ID = ? AND $FIELD_ID = ?")
                    .whereArgs(localReportId ?:-1, formFieldId ?:-1)
                    .build()
        }

        fun reportFieldQueryWithFieldId(formFieldIds: List<Long>): Query {
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("$FIELD_ID IN (${formFieldIds.joinToString(",")})")
                    .build()
        }
        /**
         * The parentheses around the report-id OR are needed because AND binds tighter than OR;
         * without them any row with a matching external report id would be returned whatever its
         * field id.
         */
        fun reportFieldQueryWithReportIdsAndFieldId(reportIds: List<Long>, externalReportId: List<Long>, formFieldIds: List<Long>): Query {
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("$FIELD_ID IN (${formFieldIds.joinToString(",")}) AND ($REPORT_ID IN (${reportIds.joinToString(",")}) OR $EXTERNAL_REPORT_ID IN (${externalReportId.joinToString(",")}) )")
                    .build()
        }

        /**
         * A row counts as dirty only when dirtyAt is positive, so NULL and 0 both mean clean. The
         * two ids are checked against reportId and externalReportId with the same -1 substitution
         * as reportQuery.
         */
        fun dirtyReportQuery(localObservationId: Long?, externalObservationId: Long?): Query {
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("(${CommonColumns.DIRTY_AT} IS NOT NULL AND ${CommonColumns.DIRTY_AT} > 0) AND ($REPORT_ID = ? OR $EXTERNAL_REPORT_ID = ?)")
                    .whereArgs(localObservationId ?: -1, externalObservationId ?: -1)
                    .build()
        }
    }
}
