/*
 * Binds observation records to the generic root validation flow: reads and writes go through the
 * scan helper, outgoing synchronization entries go to the sync manager, and OBSERVATION tags the
 * kind.
 */
package com.elrilix.whitelabel.synchelper.validator.root

import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.synchelper.db.IDBScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.synchelper.validator.RootSyncValidator
import com.elrilix.whitelabel.syncmanager.SyncManager

class ObservationSyncValidator(rootSyncValidator: RootSyncValidator, var dbScanHelper: IDBScanHelper, var syncManager: SyncManager) : BaseRootSyncValidator<Observation>(rootSyncValidator) {

    override var rootSyncValidator = rootSyncValidator

    /**
     * Either id may be null; both are passed unchanged to the helper's observation lookup.
     */
    override fun getRoot(localId: Long?, externalId: Long?) = dbScanHelper.getObservation(localId, externalId)
    override fun postRootToServer(items: List<Synchronization>) = syncManager.postSynchronizations(items)
    override fun getSynchronizationType() = SynchronizationType.OBSERVATION
    override fun putDbRoot(item : Observation) = dbScanHelper.putObservation(item)

}
