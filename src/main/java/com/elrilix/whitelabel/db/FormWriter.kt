/*
 * Writes a Form's name and its field list into ContentValues.
 */
package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.database.Cursor
import com.elrilix.whitelabel.extensions.put
import com.elrilix.whitelabel.extensions.putJson
import com.elrilix.whitelabel.model.Form

internal object FormWriter : ModelWriter<FormTable.Companion, Form> {
    override operator fun invoke(values: ContentValues, table: FormTable.Companion, model: Form, cursor: Cursor?) {
        values.put(table.NAME, model.name)
        // The whole field list goes into one column as JSON, so reading it back needs a list type
        // token.
        values.putJson(table.FIELDS, model.fields)
    }
}
