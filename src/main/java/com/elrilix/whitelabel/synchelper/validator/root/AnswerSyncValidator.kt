/*
 * Connects the generic root validation pass to answers. Roots are loaded as wrapped answers from
 * the scan helper, and the wrapped answer is what gets written back. Root records are posted
 * through the sync manager, and each root is tagged with the answer synchronization type.
 */
package com.elrilix.whitelabel.synchelper.validator.root

import com.elrilix.whitelabel.synchelper.db.IDBScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.synchelper.validator.RootSyncValidator
import com.elrilix.whitelabel.syncmanager.SyncManager

class AnswerSyncValidator(override var rootSyncValidator: RootSyncValidator,var dbScanHelper: IDBScanHelper,var syncManager: SyncManager)
    : BaseRootSyncValidator<AnswerSyncWrapper>(rootSyncValidator){

    override fun getRoot(localId: Long?, externalId: Long?): AnswerSyncWrapper? {
        // A null result, when no answer matches, makes the base class skip this root and go on to
        // the next one.
        return dbScanHelper.getAnswer(localId, externalId)?.let { AnswerSyncWrapper(it) }
    }


    override fun postRootToServer(items: List<Synchronization>) {
        syncManager.postSynchronizations(items)
    }

    override fun getSynchronizationType() = SynchronizationType.ANSWER

    override fun putDbRoot(item: AnswerSyncWrapper) {
        dbScanHelper.putAnswer(item.answer)
    }

}
