/*
 * Copies an ExternalUser's contact details, client and owner id into ContentValues for its table.
 * It does not write the external id, dirty flag, deleted flag or update time, even though the
 * cursor mapping reads them through shared columns.
 */
package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.database.Cursor
import com.elrilix.whitelabel.extensions.put
import com.elrilix.whitelabel.model.ExternalUser

object ExternalContactContentValuesMapping : (ContentValues, ExternalUserTable.Companion, ExternalUser, Cursor?) -> Unit  {
    override fun invoke(values: ContentValues, table: ExternalUserTable.Companion, model: ExternalUser, cursor: Cursor?) {

        // The read side requires CREATED_DATE to be non-null, so rows written with a null
        // createdAt cannot be read back.
        values.put(table.CREATED_DATE, model.createdAt)
        values.put(table.EMAIL, model.email)
        values.put(table.FIRST_NAME, model.firstName)
        values.put(table.LAST_NAME, model.lastName)
        values.put(table.COMPANY, model.company)
        values.put(table.CLIENT, model.client)
        values.put(table.TELEPHONE, model.telephone)
        values.put(table.OWNER_ID, model.ownerId)
        values.put(table.CLIENT, model.client)
    }
}
