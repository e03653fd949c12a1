/*
 * Rebuilds an ExternalUser from the current cursor row with the id supplied by the caller.
 * Table-specific columns are read through the table's constants, while the external id, dirty
 * flag, deleted flag and update time come from shared cursor properties or CommonColumns.
 */
package com.elrilix.whitelabel.db

import android.database.Cursor
import com.elrilix.whitelabel.extensions.iso8601
import com.elrilix.whitelabel.extensions.longOrNull
import com.elrilix.whitelabel.extensions.string
import com.elrilix.whitelabel.extensions.stringOrNull
import com.elrilix.whitelabel.model.ExternalUser

object ExternalContactCursorMapping : (ExternalUserTable.Companion, Cursor, Long?) -> ExternalUser {
    override fun invoke(table: ExternalUserTable.Companion, cursor: Cursor, id: Long?): ExternalUser {
        val externalId = cursor.externalId
        val isDirty = cursor.dirty
        val email = cursor.string(table.EMAIL)
        val telephone = cursor.stringOrNull(table.TELEPHONE)
        // CREATED_DATE must hold a parseable date, because a null result from iso8601 fails the
        // assertion and aborts the whole read.
        val createdAt = cursor.iso8601(table.CREATED_DATE)!!
        // The update time is read by its shared column name rather than a table constant, and it
        // stays nullable.
        val updatedAt = cursor.iso8601(CommonColumns.UPDATED_AT)
        val firstName = cursor.stringOrNull(table.FIRST_NAME)
        val lastName = cursor.stringOrNull(table.LAST_NAME)
        val company = cursor.stringOrNull(table.COMPANY)
        val ownerId = cursor.longOrNull(table.OWNER_ID)
        val deleted = cursor.deleted
        val client = cursor.longOrNull(table.CLIENT)

        return ExternalUser(id, externalId, isDirty, email, telephone, createdAt, updatedAt, firstName, lastName, company, ownerId, deleted, client)
    }
}
