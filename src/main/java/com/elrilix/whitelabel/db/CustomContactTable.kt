/*
 * Defines the Contacts table: name, email and active, all required, plus the external id and
 * update time.
 */
package com.elrilix.whitelabel.db

class CustomContactTable {
    companion object : TableCompanion() {
        override val TABLE_NAME: String = "Contacts"
        val NAME = Column("name", "TEXT NOT NULL")
        val EMAIL = Column("email", "TEXT NOT NULL")
        /**
         * Same name as CommonColumns.ACTIVE, but NOT NULL.
         */
        val ACTIVE = Column("active", "INTEGER NOT NULL")

        override val COLUMNS: List<Column> = listOf(CommonColumns.EXTERNAL_ID, CommonColumns.UPDATED_AT,NAME,EMAIL,ACTIVE)
    }
}
