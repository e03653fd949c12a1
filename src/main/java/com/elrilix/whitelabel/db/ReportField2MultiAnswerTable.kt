/*
 * Defines the ReportField2MultiAnswer link table and the queries that find its rows by report
 * field. A row can point to a report field through a local id, an external id, or both, and each
 * query matches on either one. The list queries also filter on the DELETED column.
 */
package com.elrilix.whitelabel.db

import com.pushtorefresh.storio.sqlite.queries.Query

class ReportField2MultiAnswerTable {
    companion object : TableCompanion() {
        override val TABLE_NAME = "ReportField2MultiAnswer"
        /**
         * The DELETED value that reportFieldIgnoreDeletedQuery excludes.
         */
        private const val DELETED_VALUE: Int = 1
        val MULTI_ANSWER_ID = Column("multiAnswerId", "TEXT")
        val LOCAL_REPORT_FIELD_ID = Column("localReportFieldId", "TEXT")
        val REPORT_FIELD_ID = Column("reportFieldId", "TEXT")
        val METADATA = Column("metadata", "TEXT")
        override val COLUMNS = listOf(
                CommonColumns.EXTERNAL_ID,
                CommonColumns.DIRTY_AT,
                CommonColumns.DELETED,
                MULTI_ANSWER_ID,
                LOCAL_REPORT_FIELD_ID,
                REPORT_FIELD_ID,
                METADATA
        )

        /**
         * The NOT NULL guards stop a row from matching through a column it does not fill. A row
         * matches when either id column equals its argument.
         */
        fun reportFieldQuery(localReportFieldId: Long?, externalReportFieldId: Long?): Query {
            return Query.builder().table(TABLE_NAME).where("(${LOCAL_REPORT_FIELD_ID} NOT NULL AND ${LOCAL_REPORT_FIELD_ID} = ?) " +
                    "OR (${REPORT_FIELD_ID} NOT NULL AND ${REPORT_FIELD_ID} = ?)")
                    .whereArgs(localReportFieldId, externalReportFieldId).build()
        }

        /**
         * Keeps only rows with DELETED = 0. For example, lists [1,2] and [9] give
         * "localReportFieldId IN (1,2) OR reportFieldId IN (9)", with 0 bound as the argument.
         */
        fun reportFieldQuery(localReportFieldIds: List<Long>, externalReportFieldIds: List<Long>): Query {
            return Query.builder().table(TABLE_NAME).where("(${LOCAL_REPORT_FIELD_ID} IN " +
                    "(${localReportFieldIds.joinToString(",")}) OR ${REPORT_FIELD_ID} IN " +
                    "(${externalReportFieldIds.joinToString(",")})) AND ${CommonColumns.DELETED} = ?").whereArgs(0).build()
        }

        /**
         * Matches on local ids only. With "!= 1", a row whose DELETED is NULL is also dropped,
         * because the comparison yields NULL.
         */
        fun reportFieldIgnoreDeletedQuery(localReportFieldIds: List<Long>): Query {
            return Query.builder().table(TABLE_NAME).where("${LOCAL_REPORT_FIELD_ID} IN " +
                    "(${localReportFieldIds.joinToString(",")}) AND ${CommonColumns.DELETED} != ${DELETED_VALUE}").build()
        }
    }
}
