/*
 * Turns a synchronization table row into a Synchronization record. The type and owner type strings
 * are decoded through SynchronizationType, and the numeric STATUS column is collapsed into a
 * boolean.
 */
package com.elrilix.whitelabel.db

import android.database.Cursor
import com.elrilix.whitelabel.extensions.long_
import com.elrilix.whitelabel.extensions.longOrNull
import com.elrilix.whitelabel.extensions.string
import com.elrilix.whitelabel.extensions.stringOrNull
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType

/**
 * TYPE must decode to a SynchronizationType, or the !! throws. OWNER_TYPE may be null and is
 * passed on without an assertion. STATUS counts as synchronized when above zero, so 1 gives true
 * and 0 gives false.
 */
object SynchronizationReader : (SynchronizationTable.Companion, Cursor, Long?) -> Synchronization by ({ table, cursor, id ->
    Synchronization(
        _id = id,
        type = SynchronizationType.fromDbValue(cursor.string(table.TYPE))!!,
        dirtyAt = cursor.dirty(),
        localId = cursor.long_(table.LOCAL_ID),
        externalId = cursor.externalId(),
        ownerType = SynchronizationType.fromDbValue(cursor.stringOrNull(table.OWNER_TYPE)),
        ownerId = cursor.longOrNull(table.OWNER_ID),
        exOwnerId = cursor.longOrNull(table.EXTERNAL_OWNER_ID),
        name = cursor.stringOrNull(table.NAME),
        isDataSynchronizedWithServer = cursor.long_(table.STATUS) > 0L,
        time = cursor.long_(table.SYNCH_TIME)
    )
})
