/*
 * Defines the Employees table: a required name and email plus the shared external id, active flag
 * and update time.
 */
package com.elrilix.whitelabel.db

class EmployeeTable {
    companion object:TableCompanion() {
        override val TABLE_NAME: String = "Employees"
        val NAME = Column("name", "TEXT NOT NULL")
        val EMAIL = Column("email", "TEXT NOT NULL")
        override val COLUMNS: List<Column> = listOf(CommonColumns.EXTERNAL_ID,  CommonColumns.ACTIVE, CommonColumns.UPDATED_AT, NAME,EMAIL)
    }


}
