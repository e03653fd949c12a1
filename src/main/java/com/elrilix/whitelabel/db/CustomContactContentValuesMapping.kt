/*
 * Writes only a CustomContact's name, email and active flag into ContentValues, and reads neither
 * its id nor the cursor argument.
 */
package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.database.Cursor
import com.elrilix.whitelabel.extensions.put
import com.elrilix.whitelabel.model.CustomContact

object CustomContactContentValuesMapping : (ContentValues, CustomContactTable.Companion, CustomContact, Cursor?) -> Unit  {
    override fun invoke(values: ContentValues, table: CustomContactTable.Companion, model: CustomContact, cursor: Cursor?) {
        values.put(table.NAME, model.name)
        values.put(table.EMAIL, model.email)
        values.put(table.ACTIVE, model.isActive)
    }
}
