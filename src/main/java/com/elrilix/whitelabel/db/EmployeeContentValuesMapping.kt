/*
 * Writes an Employee's name and email into ContentValues, leaving the external id, active flag and
 * update time out of this mapping.
 */
package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.database.Cursor
import com.elrilix.whitelabel.extensions.put
import com.elrilix.whitelabel.model.Employee

object EmployeeContentValuesMapping : (ContentValues, EmployeeTable.Companion, Employee, Cursor?) -> Unit  {
    override fun invoke(values: ContentValues, table: EmployeeTable.Companion, model: Employee, cursor: Cursor?) {
        values.put(table.NAME, model.name)
        values.put(table.EMAIL, model.email)
    }
}
