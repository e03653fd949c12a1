/*
 * Defines the Cabinets table: a required name plus the shared external id, deleted flag and update
 * time.
 */
package com.elrilix.whitelabel.db

class CabinetTable {
    companion object:TableCompanion() {
        override val TABLE_NAME: String = "Cabinets"
        val NAME = Column("name", "TEXT NOT NULL")
        override val COLUMNS: List<Column> = listOf(CommonColumns.EXTERNAL_ID,CommonColumns.DELETED, CommonColumns.UPDATED_AT, NAME)
    }


}
