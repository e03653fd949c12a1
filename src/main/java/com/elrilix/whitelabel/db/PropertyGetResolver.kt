/*
 * Maps each StorIO cursor row by calling the transformer with the table companion as receiver,
 * passing the cursor and the value read through longOrNull from the _id column.
 */
package com.elrilix.whitelabel.db

import android.database.Cursor
import com.elrilix.whitelabel.extensions.longOrNull
import com.pushtorefresh.storio.sqlite.operations.get.DefaultGetResolver

class PropertyGetResolver<T, K : TableCompanion>(
    val table: K,
    val transformer: K.(Cursor, Long?) -> T
) : DefaultGetResolver<T>() {

  override fun mapFromCursor(cursor: Cursor) = table.transformer(cursor, cursor.longOrNull(CommonColumns._ID))
}
