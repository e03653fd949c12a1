/*
 * Supplies the report-specific lookup, storage, posting and type hooks that the generic root
 * validator calls, drawing on the scan helper for the database side and the sync manager for the
 * server side.
 */
package com.elrilix.whitelabel.synchelper.validator.root

import com.elrilix.whitelabel.model.Report
import com.elrilix.whitelabel.synchelper.db.IDBScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.synchelper.validator.RootSyncValidator
import com.elrilix.whitelabel.syncmanager.SyncManager

class ReportSyncValidator(rootSyncValidator: RootSyncValidator, var dbScanHelper: IDBScanHelper, var syncManager: SyncManager) : BaseRootSyncValidator<Report>(rootSyncValidator) {

    override var rootSyncValidator = rootSyncValidator

    override fun getRoot(localId: Long?, externalId: Long?) = dbScanHelper.getReport(localId, externalId)
    /**
     * Posting does not depend on the entity type: the list goes to the same postSynchronizations
     * call as the lesson, observation and toolbox talk validators.
     */
    override fun postRootToServer(items: List<Synchronization>) = syncManager.postSynchronizations(items)
    override fun getSynchronizationType() = SynchronizationType.REPORT
    override fun putDbRoot(item: Report) = dbScanHelper.putReport(item)

}
