/*
 * Adapts lesson records to the generic root validator by supplying four hooks: a database lookup
 * by local or external id, a database write, a server post of synchronization entries, and the
 * LESSON type tag.
 */
package com.elrilix.whitelabel.synchelper.validator.root

import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.synchelper.db.IDBScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.synchelper.validator.RootSyncValidator
import com.elrilix.whitelabel.syncmanager.SyncManager

class LessonSyncValidator(rootSyncValidator: RootSyncValidator, var dbScanHelper: IDBScanHelper, var syncManager: SyncManager) : BaseRootSyncValidator<Lesson>(rootSyncValidator) {

    /**
     * The same validator that goes to the base constructor is also kept in this overridable
     * property.
     */
    override var rootSyncValidator = rootSyncValidator

    override fun getRoot(localId: Long?, externalId: Long?) = dbScanHelper.getLesson(localId, externalId)
    override fun postRootToServer(items: List<Synchronization>) = syncManager.postSynchronizations(items)
    override fun getSynchronizationType() = SynchronizationType.LESSON
    override fun putDbRoot(item : Lesson) = dbScanHelper.putLesson(item)

}
