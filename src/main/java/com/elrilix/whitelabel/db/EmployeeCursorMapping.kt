/*
 * Reads an Employee from the current cursor row, using shared cursor properties for the external
 * id, active flag and update time. The non-null assertion throws if the external id is null.
 */
package com.elrilix.whitelabel.db

import android.database.Cursor
import com.elrilix.whitelabel.extensions.string
import com.elrilix.whitelabel.model.Employee

object EmployeeCursorMapping : (EmployeeTable.Companion, Cursor, Long?) -> Employee {
    override fun invoke(table: EmployeeTable.Companion, cursor: Cursor, id: Long?): Employee = Employee(id,
            cursor.externalId!!,
            cursor.active,
            cursor.updatedAt,
            cursor.string(table.NAME),
            cursor.string(table.EMAIL)
    )
}
