/*
 * Defines the Categories table: a required name plus the shared external id, active flag and
 * update time.
 */
package com.elrilix.whitelabel.db

class CategoryTable {
    companion object:TableCompanion() {
        override val TABLE_NAME: String = "Categories"
        val NAME = Column("name", "TEXT NOT NULL")
        override val COLUMNS: List<Column> = listOf(CommonColumns.EXTERNAL_ID,  CommonColumns.ACTIVE, CommonColumns.UPDATED_AT, NAME)
    }


}
