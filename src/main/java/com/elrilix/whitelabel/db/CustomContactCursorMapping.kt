/*
 * Builds a CustomContact from the current cursor row with the id the caller supplies. Active is
 * read as a non-nullable boolean, and name and email are read as strings, in the constructor's
 * order.
 */
package com.elrilix.whitelabel.db

import android.database.Cursor
import com.elrilix.whitelabel.extensions.boolean_
import com.elrilix.whitelabel.extensions.string
import com.elrilix.whitelabel.model.CustomContact

object CustomContactCursorMapping : (CustomContactTable.Companion, Cursor, Long?) -> CustomContact {
    override fun invoke(table: CustomContactTable.Companion, cursor: Cursor, id: Long?): CustomContact {
        return CustomContact(id,
                cursor.boolean_(table.ACTIVE),
                cursor.string(table.NAME),
                cursor.string(table.EMAIL)
        )
    }
}
