/*
 * Backs the main activity by exposing whether a user is logged in, AccountManager's logout stream,
 * and allDataIsSynched. The init block injects dependencies and then subscribes to the sync graph,
 * so injection must come first. That subscription lasts until onDestroy emits on
 * instanceDestroyedSubject. Each onResume asks SyncManager to fetch data.
 */
package com.elrilix.whitelabel.viewmodel

import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.util.Roots
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.LogOutReason
import com.elrilix.whitelabel.util.Variable
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import rx.Observable
import rx.lang.kotlin.PublishSubject
import rx.schedulers.Schedulers

class MainActivityViewModel {

    @Inject lateinit var accountManager: AccountManager
    @Inject lateinit var dbMetadata: DbMetadataHelper
    @Inject lateinit var syncManager: SyncManager

    /**
     * Stays true until the sync graph first emits.
     */
    val allDataIsSynched = Variable(true)
    val instanceDestroyedSubject = PublishSubject<Unit>()
    val scope = CoroutineScope(Dispatchers.Main.immediate)

    val logoutListener: Observable<LogOutReason>

    init {
        DaggerService.appComponent.inject(this)
        logoutListener = accountManager.logoutListener

        // Graph updates that arrive faster than they are consumed are dropped, and takeUntil ends
        // the subscription once onDestroy emits.
        syncManager.syncHelper.rootSyncGraph
                .onBackpressureDrop()
                .takeUntil(instanceDestroyedSubject)
                .subscribeOn(Schedulers.io())
                .map(this::isAllSynched)
                .bindTo(allDataIsSynched)
    }

    val isUserLoggedIn: Boolean
        get() = accountManager.hasUser

    fun onResume() {
        syncManager.fetchData()
    }

    fun onDestroy() {
        instanceDestroyedSubject.onNext(Unit)
        instanceDestroyedSubject.onCompleted()
        // Cancels coroutines launched in scope while the scope itself stays usable.
        scope.coroutineContext.cancelChildren()
    }

    private fun isAllSynched(list: List<Synchronization>): Boolean {
        // Returns false only if some unsynchronized entry has a root type. For example, an
        // unsynced root plus a synced one gives false, only unsynced non-root entries give true,
        // and an empty list gives true.
        return list.filterNot { it.isSynchronized }.filter { Roots.roots.contains(it.type) }.isEmpty()
    }
}
