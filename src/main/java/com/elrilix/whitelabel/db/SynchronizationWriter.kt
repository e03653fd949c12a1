/*
 * Fills ContentValues from a Synchronization record, mirroring the columns that
 * SynchronizationReader reads back.
 */
package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.database.Cursor
import com.elrilix.whitelabel.extensions.put
import com.elrilix.whitelabel.synchelper.model.Synchronization

object SynchronizationWriter : (ContentValues, SynchronizationTable.Companion, Synchronization, Cursor?) -> Unit by (
    { values, table, model, previous ->
        values.put(table.TYPE, model.type?.dbValue)
        values.put(table.LOCAL_ID, model.localId)
        /**
         * The external id goes to the shared CommonColumns column rather than to a table-specific
         * one.
         */
        values.put(CommonColumns.EXTERNAL_ID, model.externalId)
        values.put(table.OWNER_TYPE, model.ownerType?.dbValue)
        values.put(table.OWNER_ID, model.ownerId)
        values.put(table.EXTERNAL_OWNER_ID, model.exOwnerId)
        values.put(table.NAME, model.name)
        /**
         * The boolean is stored as 1 or 0, and the reader treats any value above 0 as true.
         */
        values.put(table.STATUS, if (model.isDataSynchronized) 1L else 0L)
        values.put(table.SYNCH_TIME, model.time)
    })
