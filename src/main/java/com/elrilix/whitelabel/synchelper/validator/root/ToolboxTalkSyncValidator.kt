/*
 * Connects toolbox talks to the generic root validator: the base class receives the talk lookup
 * and write through the scan helper, the shared sync manager posting call, and the TOOLBOX_TALK
 * tag.
 */
package com.elrilix.whitelabel.synchelper.validator.root

import com.elrilix.whitelabel.model.ToolboxTalk
import com.elrilix.whitelabel.synchelper.db.IDBScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.synchelper.validator.RootSyncValidator
import com.elrilix.whitelabel.syncmanager.SyncManager

class ToolboxTalkSyncValidator(rootSyncValidator: RootSyncValidator, var dbScanHelper: IDBScanHelper, var syncManager: SyncManager) : BaseRootSyncValidator<ToolboxTalk>(rootSyncValidator) {

    override var rootSyncValidator = rootSyncValidator

    override fun getRoot(localId: Long?, externalId: Long?) = dbScanHelper.getToolboxTalk(localId, externalId)
    override fun postRootToServer(items: List<Synchronization>) = syncManager.postSynchronizations(items)
    override fun getSynchronizationType() = SynchronizationType.TOOLBOX_TALK
    /**
     * Writes the given talk back through the scan helper, and the expression body returns whatever
     * putToolboxTalk returns.
     */
    override fun putDbRoot(item : ToolboxTalk) = dbScanHelper.putToolboxTalk(item)

}
