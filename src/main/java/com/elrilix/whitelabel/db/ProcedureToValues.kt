/*
 * Writes a Procedure's name, PDF URL and project ids into ContentValues; the cursor is not used.
 * NAME gets pdf.name, the value ProcedureFromCursor reads through validString, not uiTitle.
 */
package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.database.Cursor
import com.elrilix.whitelabel.extensions.put
import com.elrilix.whitelabel.model.Procedure

internal object ProcedureToValues : (ContentValues, ProcedureTable.Companion, Procedure, Cursor?) -> Unit {
    override fun invoke(values: ContentValues, table: ProcedureTable.Companion, model: Procedure, cursor: Cursor?) {
        values.put(table.NAME, model.pdf.name)
        values.put(table.URL, model.pdf.pdf.url)
        values.put(table.PROJECT_IDS, model.projectIds)
    }
}
