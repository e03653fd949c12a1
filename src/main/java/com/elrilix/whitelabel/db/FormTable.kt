/*
 * Describes the Forms table and builds two StorIO queries that fetch forms by a list of external
 * ids, both ordered by name.
 */
package com.elrilix.whitelabel.db

import com.pushtorefresh.storio.sqlite.queries.Query

class FormTable {
    companion object : TableCompanion() {
        override val TABLE_NAME = "Forms"
        val NAME = Column("name", "TEXT NOT NULL")
        val FIELDS = Column("fields", "TEXT NOT NULL")
        override val COLUMNS = listOf(
                CommonColumns.EXTERNAL_ID,
                CommonColumns.ACTIVE,
                CommonColumns.UPDATED_AT,
                CommonColumns.DELETED,
                FormTable.NAME,
                FIELDS
        )

        fun formsQuery(formIds: List<Long>): Query {
            val ids = formIds.joinToString(separator = ",")
            // DELETED is compared to a literal 0, so rows with any other value, or with NULL, are
            // left out. Ids such as [3, 7] join to IN (3,7).
            val where = "${CommonColumns.DELETED} = 0 AND ${CommonColumns.EXTERNAL_ID} IN ($ids)"
            return Query.builder()
                    .table(TABLE_NAME)
                    .where(where)
                    .orderBy(NAME.name)
                    .build()
        }

        /**
         * Does the same id lookup as formsQuery but keeps deleted forms.
         */
        fun formsQueryWithDeleted(formIds: List<Long>): Query {
            val ids = formIds.joinToString(separator = ",")
            val where = "${CommonColumns.EXTERNAL_ID} IN ($ids)"
            return Query.builder()
                    .table(TABLE_NAME)
                    .where(where)
                    .orderBy(NAME.name)
                    .build()
        }
    }

}
