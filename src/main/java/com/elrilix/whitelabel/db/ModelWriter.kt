package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.database.Cursor

/**
 * Copies a model of type M into the ContentValues of a row of table T. The cursor holds the row
 * being replaced on an update and is null on an insert.
 */
interface ModelWriter<T : TableCompanion, M> : (ContentValues, T, M, Cursor?) -> Unit
