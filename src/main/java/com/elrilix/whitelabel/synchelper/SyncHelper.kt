/*
 * Coordinates root-object synchronization by building a database scanner, a graph scanner on top
 * of it, and a validator on top of both, then passing lifecycle and change events to them. init
 * must run first: it gives the sync manager to the validator and records the current user.
 * fetchData then validates the root objects found among the dirty data and their parents. After
 * that, updateRootObject and removeRootObject handle single objects, graph reads go to the graph
 * scanner, and stop and restartTimers pass through.
 */
package com.elrilix.whitelabel.synchelper

import android.util.Log

import com.elrilix.whitelabel.model.DirtyStateDbModel
import com.elrilix.whitelabel.model.SynchronizedDbModel
import com.elrilix.whitelabel.synchelper.db.DBScanHelper
import com.elrilix.whitelabel.synchelper.db.IDBScanHelper
import com.elrilix.whitelabel.synchelper.graph.GraphScanHelper
import com.elrilix.whitelabel.synchelper.graph.IGraphScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.util.convertRootTo
import com.elrilix.whitelabel.synchelper.util.Roots
import com.elrilix.whitelabel.synchelper.validator.IRootSyncValidator
import com.elrilix.whitelabel.synchelper.validator.queue.RootSyncValidatorFacade
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.Variable
import com.pushtorefresh.storio.sqlite.StorIOSQLite

import javax.inject.Inject

import rx.Observable

class SyncHelper(val db: StorIOSQLite) : ISyncHelper {

    companion object {

        const val KEY_TAG = "SyncHelper"
        const val KEY_ROOT = "SyncHelperRoot"
        /**
         * Shared by every instance through the companion object; it starts at 0 and becomes null
         * in init when the account manager has no user.
         */
        var currentUserId: Long? = 0
    }

    @Inject
    lateinit var syncManager: SyncManager

    /**
     * Set inside the fetchData subscription once the first list arrives; from then on fetchData
     * returns at once.
     */
    private var hasInitialFetch = false

    var dbScanHelper: IDBScanHelper = DBScanHelper(db)
    /**
     * These three fields must stay in this order, since the graph scanner takes the database
     * scanner and the validator takes both; reordering them would hand an unset field to a
     * constructor.
     */
    private var graphHelper: IGraphScanHelper = GraphScanHelper(db, dbScanHelper)
    private var rootSyncValidator: IRootSyncValidator = RootSyncValidatorFacade(dbScanHelper, graphHelper)

    override fun init(syncManager: SyncManager) {
        this.syncManager = syncManager
        rootSyncValidator.setSyncManager(syncManager)
        currentUserId = syncManager.accountManager.user?.id
    }

    override fun updateUserId(userId: Long) {
        currentUserId = userId
    }

    override fun stop() {
        rootSyncValidator.stop()
        graphHelper.stop()
    }

    override fun fetchData() {
        if (hasInitialFetch) return
        dbScanHelper.loadDirtyDataWithParents()
                .subscribe { intialParents ->
                    Log.d(KEY_TAG, "fetch initial data object <- $intialParents")
                    hasInitialFetch = true
                    // Only objects whose type is listed in Roots.roots reach the validator; other
                    // dirty objects and parents are ignored here.
                    intialParents
                            .filter { Roots.roots.contains(it.type) }
                            .forEach {
                                rootSyncValidator.validateParentStatus(it)
                            }
                }
    }

    override fun removeRootObject(obj: DirtyStateDbModel) {
        when (obj) {
            is SynchronizedDbModel -> Log.d(KEY_ROOT, "removeRootObject <- ${obj._id} sync: ${obj.synchronised}")
        }
        // A null conversion means the object is not part of the sync graph, so neither the graph
        // nor the validator is touched.
        obj.convertRootTo(dbScanHelper)?.let {
            graphHelper.remove(it)
            rootSyncValidator.removeParent(it)
        }
    }

    override fun updateRootObject(obj: DirtyStateDbModel) {
        when (obj) {
            is SynchronizedDbModel -> Log.d(KEY_ROOT, "updateRootObject <- ${obj._id} sync: ${obj.synchronised}")
        }
        Log.d(KEY_TAG, "try to update root object <- $obj")
        obj.convertRootTo(dbScanHelper)?.let {
            rootSyncValidator.validateParentStatus(it)
        }
    }

    override fun getRootSyncGraph(): Observable<List<Synchronization>> {
        return graphHelper.getRootGraphAsObservable()
    }

    override fun getRootGraph(): List<Synchronization> {
        return graphHelper.getRootGraph()
    }

    /**
     * JvmName stops these getters from compiling to getRootSyncGraph and getRootGraph, which would
     * clash on the JVM with the overridden functions of the same names; each read calls the graph
     * scanner again.
     */
    val rootSyncGraph: Observable<List<Synchronization>> @JvmName("rootSyncGraph") get() = getRootSyncGraph()
    val rootGraph: List<Synchronization> @JvmName("rootGraph") get() = getRootGraph()

    override fun getRootVariable(): Variable<List<Synchronization>> {
        return graphHelper.getGraph()
    }

    override fun restartTimers() {
        rootSyncValidator.restart()
    }
}
