/*
 * Describes the InternalUsers table of user accounts and offers one query that reads the whole
 * table.
 */
package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.db.CommonColumns.Companion.UPDATED_AT
import com.pushtorefresh.storio.sqlite.queries.Query

class InternalUserTable {
    companion object : TableCompanion() {
        val IS_ACTIVE = Column("isActive", "INTEGER NOT NULL")
        /**
         * Within this companion, an unqualified EXTERNAL_ID refers to this column. COLUMNS names
         * CommonColumns.EXTERNAL_ID explicitly instead.
         */
        val EXTERNAL_ID = Column("externalId", "INTEGER NOT NULL")
        val USER_NAME = Column("username", "TEXT NOT NULL")
        val FIRST_NAME = Column("firstName", "TEXT NOT NULL")
        val LAST_NAME = Column("lastName", "TEXT NOT NULL")
        val EMAIL = Column("email", "TEXT NOT NULL")
        val ROLE = Column("role", "TEXT")
        val COMPANY = Column("company", "TEXT NOT NULL")
        override val TABLE_NAME = "InternalUsers"
        override val COLUMNS: List<Column> = listOf(
                CommonColumns.EXTERNAL_ID,
                IS_ACTIVE,
                UPDATED_AT,
                USER_NAME,
                FIRST_NAME,
                LAST_NAME,
                EMAIL,
                ROLE,
                COMPANY
        )

        /**
         * The getter builds a new Query on every access. The query has no where clause, so it
         * returns every row, active or not.
         */
        val ALL_USERS: Query
            get() = Query.builder()
                    .table(TABLE_NAME)
                    .build()
    }
}
