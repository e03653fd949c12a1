package com.elrilix.whitelabel.synchelper.validator

import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.syncmanager.SyncManager

/**
 * Decides for each root whether its whole tree reached the server and reports the root's state.
 */
interface IRootSyncValidator {

    fun setSyncManager(input: SyncManager)

    fun stop()

    fun restart()

    fun removeParent(parent: Synchronization)

    /**
     * Called with roots only, because the facade drops other types before queuing.
     */
    fun validateParentStatus(parent: Synchronization)
}
