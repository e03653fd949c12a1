/*
 * Holds column definitions that several table companions reuse, and Cursor readers that fetch
 * those columns from the current row, each offered as a function and as a property that delegates
 * to it.
 */
package com.elrilix.whitelabel.db

import android.database.Cursor
import com.elrilix.whitelabel.extensions.booleanOrNull
import com.elrilix.whitelabel.extensions.iso8601
import com.elrilix.whitelabel.extensions.longOrNull
import com.elrilix.whitelabel.model.ISO8601Date

class CommonColumns {
    companion object {
        /**
         * Local autoincrement row key; EXTERNAL_ID is a separate, nullable column.
         */
        val _ID = Column("_id", "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL")
        val EXTERNAL_ID = Column("externalId", "INTEGER")
        val DIRTY_AT = Column("dirtyAt", "INTEGER")
        val ACTIVE = Column("active", "INTEGER")
        val UPDATED_AT = Column("updatedAt", "INTEGER")
        /**
         * Defaults to 0, so a row inserted without this column stores 0.
         */
        val DELETED = Column("deleted", "INTEGER NOT NULL DEFAULT 0")

    }
}

/*
 * Readers for the shared columns, used by the table readers. A table without the column gives
 * null, or false for the flags.
 */

fun Cursor.externalId(): Long? = longOrNull(CommonColumns.EXTERNAL_ID)

fun Cursor.updatedAt(): ISO8601Date? = iso8601(CommonColumns.UPDATED_AT)

/**
 * Returns the raw dirtyAt value; AnswerTable's dirty query counts a value above zero as a pending
 * edit.
 */
fun Cursor.dirty(): Long? = longOrNull(CommonColumns.DIRTY_AT)

fun Cursor.deleted(): Boolean = booleanOrNull(CommonColumns.DELETED) ?: false

fun Cursor.active(): Boolean = booleanOrNull(CommonColumns.ACTIVE) ?: false

val Cursor.externalId: Long? get() = externalId()

val Cursor.updatedAt: ISO8601Date? get() = updatedAt()

val Cursor.dirty: Long? get() = dirty()

val Cursor.deleted: Boolean get() = deleted()

val Cursor.active: Boolean get() = active()
