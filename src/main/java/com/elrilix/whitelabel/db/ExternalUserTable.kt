/*
 * Defines the ExternalUser table's columns and SQL type texts for a StorIO SQLite layer, plus one
 * query over the whole table. Its COLUMNS list mixes shared CommonColumns in with the table's own
 * columns; of its own, only createdDate and email are NOT NULL.
 */
package com.elrilix.whitelabel.db

import com.pushtorefresh.storio.sqlite.queries.Query

class ExternalUserTable {
    companion object : TableCompanion() {
        val CREATED_DATE = Column("createdDate", "INTEGER NOT NULL")
        val EMAIL = Column("email", "TEXT NOT NULL")
        val TELEPHONE = Column("telephone", "TEXT")

        val FIRST_NAME = Column("firstName", "TEXT")
        val LAST_NAME = Column("lastName", "TEXT")

        val COMPANY = Column("company", "TEXT")
        val OWNER_ID = Column("ownerId", "INTEGER")
        val CLIENT = Column("client", "INTEGER")

        override val TABLE_NAME = "ExternalUser"
        /**
         * A Column declared above only becomes part of COLUMNS once it is also listed here.
         */
        override val COLUMNS = listOf(
                CommonColumns.EXTERNAL_ID,
                ExternalUserTable.EMAIL,
                ExternalUserTable.TELEPHONE,
                CommonColumns.DIRTY_AT,
                ExternalUserTable.CREATED_DATE,
                CommonColumns.UPDATED_AT,
                ExternalUserTable.FIRST_NAME,
                ExternalUserTable.LAST_NAME,
                ExternalUserTable.COMPANY,
                ExternalUserTable.OWNER_ID,
                CommonColumns.DELETED,
                ExternalUserTable.CLIENT)

        /**
         * This getter builds a new Query on each read and has no where clause, so it returns every
         * row whatever its deleted flag.
         */
        val ALL_USERS: Query
            get() {
                return Query.builder().table(TABLE_NAME).build()
            }
    }
}
