package com.elrilix.whitelabel.synchelper

import com.elrilix.whitelabel.model.DirtyStateDbModel
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.Variable

import rx.Observable

/**
 * Keeps the graph of roots (reports, toolbox talks, observations, answers, lessons) and their
 * children in step with the database and tells the server when a root is fully synchronized.
 */
interface ISyncHelper {

    /**
     * Must be given the sync manager before the other calls are used.
     */
    fun init(syncManager: SyncManager)

    fun updateUserId(userId: Long)

    fun stop()

    fun fetchData()

    fun removeRootObject(obj: DirtyStateDbModel)

    fun updateRootObject(obj: DirtyStateDbModel)

    fun getRootSyncGraph(): Observable<List<Synchronization>>

    /**
     * A snapshot of the roots at the moment of the call; getRootSyncGraph and getRootVariable
     * follow the roots as they change.
     */
    fun getRootGraph(): List<Synchronization>

    fun getRootVariable(): Variable<List<Synchronization>>

    fun restartTimers()
}
