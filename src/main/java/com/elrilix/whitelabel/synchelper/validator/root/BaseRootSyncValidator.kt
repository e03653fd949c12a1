/*
 * Runs one validation pass over root synchronization records. syncStatus snapshots the queued
 * roots, and each root is then loaded, its child records fetched asynchronously, and the result
 * compared with the stored root record to decide whether to create it, mark it unsynced, mark it
 * synced or collapse it. Roots are handled one at a time: the next one starts from the
 * subscription callback of the previous one, or at once when the root no longer exists, and
 * onFinish on the command callback ends the pass. rootQueue persists across passes, while rootList
 * and rootPosition hold the current snapshot and cursor.
 */
package com.elrilix.whitelabel.synchelper.validator.root

import android.util.Log
import com.elrilix.whitelabel.model.SynchronizedDbModel
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.synchelper.validator.RootSyncValidator
import rx.lang.kotlin.onError

abstract class BaseRootSyncValidator<T: SynchronizedDbModel> (open var rootSyncValidator: RootSyncValidator){
    companion object{
        const val KEY_TAG = "BaseRootSV"
    }

    private fun log(message: String){
        Log.d(KEY_TAG,message)
    }

    /**
     * Clearing the queue as well as the snapshot means a pass started afterwards has nothing to
     * visit and finishes immediately.
     */
    fun stop(){
        rootQueue.clear()
        rootList.clear()
        rootPosition = 0
        log("BaseRootSyncValidator stop rootQueue:${rootQueue.size} rootList:${rootList.size}")
    }

    /**
     * Copying the queue into rootList means roots added to or removed from the queue during the
     * pass do not change which roots this pass visits.
     */
    internal fun syncStatus() {
        rootPosition = 0
        rootList.clear()
        rootList.addAll(rootQueue)
        takeNextRoot()
    }


    //###############################################################
    //##               Data access common functions                ##
    //###############################################################

    private val rootQueue = mutableListOf<Synchronization>()

    /**
     * Snapshot of rootQueue taken at the start of a pass; rootPosition indexes the next entry to
     * process.
     */
    private val rootList = mutableListOf<Synchronization>()

    private var rootPosition = 0

    private fun addRootQueueElement(item: Synchronization) {
        log("addRootQueueElement")
        rootQueue.add(item)
    }

    private fun removeRootQueueElement(item: Synchronization) {
        log("removeRootQueueElement")
        rootQueue.remove(item)
    }

    private fun removeRootQueueElementIfExist(item: Synchronization) {
        getItem(item)?.let {
            removeRootQueueElement(it)
        }
    }

    /**
     * Roots match by type and local id only, so entries that differ just in externalId count as
     * the same root.
     */
    private fun getItem(item: Synchronization): Synchronization? {
        return rootQueue.find {it.type == item.type && it.localId == item.localId}
    }

    /**
     * A root already queued under the same type and local id is kept as it is, not replaced.
     */
    private fun addRootQueueElementIfNotExist(item: Synchronization) {
        log("addRootQueueElementIfNotExist")
        getItem(item)?:run {
            addRootQueueElement(item)
        }
    }


    //###############################################################
    //##                  Step 1 Take Next Root                    ##
    //###############################################################

    private fun takeNextRoot() {
        // Example: with three roots, positions 0, 1 and 2 are processed, and the next call sees 3
        // >= 3 and reports the pass finished; an empty snapshot finishes at once.
        if (rootPosition >= rootList.size) {
            rootSyncValidator.commandCallback.onFinish()
        } else {
            checkSingleRootSynchronization(rootList[rootPosition++])
        }
    }

    //###############################################################
    //##               Step 2. Check Single Root                   ##
    //###############################################################

    private fun checkSingleRootSynchronization(root: Synchronization) {
        log("checkSingleRootSynchronization: $root")
        // When no domain object exists for the ids, the root is skipped and the pass continues
        // synchronously with the next one.
        getRoot(root.localId, root.externalId)?.also {
            log("rootSyncValidator.dbScanHelper.loadRootWithChildItems")
            // validateRootStatus looks for the root's own record among the loaded items by type
            // and treats every other item as a leaf.
            rootSyncValidator.dbScanHelper.loadRootWithChildItems(it)
                    .onError { it.printStackTrace()}
                    .subscribe({ items: List<Synchronization> ->
                        validateRootStatus(it,items)
                        // The next root starts only after this one is validated; on subscription
                        // error the error is reported and the pass moves on to the next root.
                        takeNextRoot()
                    }
                            , { onRootSubscribeError(it)
                                takeNextRoot() })
        } ?: takeNextRoot()
    }

    /**
     * Stores the record as synced with no pending change, collapses it with its children in the
     * graph and drops it from the queue; a snapshot already taken for the current pass still holds
     * it.
     */
    fun removeParent(root:Synchronization) {
        log("removeParent: $root")
        markRootDeleted(root)
                rootSyncValidator.graphScanHelper.collapseRootItemWithChilds(root)
                removeRootQueueElementIfExist(root)
    }

    //###############################################################
    //##                Step 3. Validate Single Root               ##
    //###############################################################

    fun validateRootStatus(dbItem:T, items: List<Synchronization>) {
        // A leaf with isDirty set makes the tree count as not fully synchronized.
        val leafs = items.filter { it.type != getSynchronizationType()}
        val hasLeafs = leafs.isNotEmpty()
        val hasUnSyncLeafs = hasLeafs && leafs.any { it.isDirty }
        val localRoot = items.firstOrNull { it.type == getSynchronizationType() }
        // Without the root's own record nothing can be decided, so the items are only logged and
        // nothing is saved; the caller still moves on to the next root.
        localRoot?:run {
            log("validateRootStatus error Case")
            for(e in items){
                log("item: $e")
            }
            return
        }
        val dbRoot = getSynchronizationRoot(localRoot.localId, localRoot.externalId, localRoot.type)
        // A missing root or one with a pending change counts as not synchronized
        val isRootDirty = dbRoot == null || dbRoot.dirtyAt != null
        // A domain object with a pending change, or with no id yet, also counts as unsynchronized.
        val isItemDirty = dbItem.dirtyAt != null || dbItem.id == null
        // Example: a clean item and root with one dirty leaf give hasUnSyncItems true, while
        // localRoot.isDataSynchronizedWithServer stays true.
        val hasUnSyncItems = hasUnSyncLeafs || isItemDirty || isRootDirty
        val temporary = dbItem.temporary
        log("dbItem: $dbItem")
        log("localRoot: $localRoot")
        log("dbRoot: $dbRoot")
        log("hasLeafs: $hasLeafs")
        log("hasUnSyncItems: $hasUnSyncItems")
        log("hasUnSyncLeafs: $hasUnSyncLeafs")
        for(leaf in leafs.filter { it.isDirty }){
            log("hasDirty leaf: ${leaf.toShortString()}")
        }
        // These fields are set before the items go to the graph; dirty leaves are reported only
        // through hasUnSynchronizedLeafs.
        localRoot.isDataSynchronizedWithServer = !isItemDirty && !isRootDirty
        localRoot.hasUnSynchronizedLeafs = hasUnSyncLeafs
        localRoot.dirtyAt = dbRoot?.dirtyAt
        rootSyncValidator.graphScanHelper.addAll(items)

        // Temporary objects are never queued or posted; only their stored root is reset.
        if(temporary) {
            markRootTemporary(dbRoot)
        }else {
            addRootQueueElementIfNotExist(localRoot)

            // Fills a missing externalId on the stored root from the domain object, which
            // postRootToServer needs before it sends anything.
            if (dbRoot != null && dbItem.id != null && dbRoot.externalId == null) {
                setRootExternalId(dbRoot, dbItem.id!!)
            }
            if (hasUnSyncItems) {
                unSynchronizedTree(dbRoot, localRoot)
            } else {
                synchronizedTree(dbRoot, localRoot,dbItem)
            }
        }
    }



    //###############################################################
    //##                         Step 5a                           ##
    //###############################################################

    private fun unSynchronizedTree(dbRoot: Synchronization?, localRoot: Synchronization) {
        // A missing root is created as unsynced and dirty. An existing root is rewritten and
        // posted only when it is marked synced, so later passes over an already unsynced root
        // write nothing.
        log("step 1")
        if (dbRoot == null) {
            log("step 1a")
            createRoot(localRoot, false)
        } else {
            log("step 1b")
            if (dbRoot.isDataSynchronizedWithServer) {
                log("step 1b1")
                markRootUnSynchronized(dbRoot)
            } else {
                log("step 1b2")
            }
        }
    }

    //###############################################################
    //##                         Step 5b                           ##
    //###############################################################

    private fun synchronizedTree(dbRoot: Synchronization?, localRoot: Synchronization,dbItem :T) {
        log("step 2")
        if (dbRoot == null) {
            log("step 2a")
            createRoot(localRoot, true)
        } else {
            log("step 2b isSynchedWithServer: ${dbRoot.isDataSynchronizedWithServer} dirtyAt: ${dbRoot.dirtyAt}")
            // Collapse needs the stored root to be marked synced and to have no pending change.
            // Otherwise the root is at most marked synced and posted, and collapse waits for a
            // pass that finds both conditions true.
            if (dbRoot.isDataSynchronizedWithServer &&  dbRoot.dirtyAt == null) {
                log("step 2b1")
                dbItem.synchronised = true
                putDbRoot(dbItem)
                rootSyncValidator.graphScanHelper.collapseRootItemWithChilds(dbRoot)
                log("collapseRootItemWithChilds")
                removeRootQueueElementIfExist(localRoot)
            } else {
                log("step 2b2")
                if (!dbRoot.isDataSynchronizedWithServer) {
                    log("step 2b2a")
                    markRootSynchronized(dbRoot)
                } else {
                    log("step 2b2b")
                }
            }
        }
    }

    //###############################################################
    //##                          Steps                            ##
    //###############################################################

    private fun markRootTemporary(dbRoot: Synchronization?) {
        log("markRootTemporary")
        dbRoot?.also {
            dbRoot.isDataSynchronizedWithServer = false
            dbRoot.dirtyAt = null
            rootSyncValidator.dbScanHelper.saveToRoots(dbRoot)
        }
    }

    /**
     * Nothing is posted here; the root is only saved locally.
     */
    private fun markRootDeleted(dbRoot: Synchronization?) {
        log("markRootDeleted")
        dbRoot?.also {
            dbRoot.isDataSynchronizedWithServer = true
            dbRoot.dirtyAt = null
            rootSyncValidator.dbScanHelper.saveToRoots(dbRoot)
        }
    }

    private fun setRootExternalId(root: Synchronization, externalId: Long) {
        root.externalId = externalId
        rootSyncValidator.dbScanHelper.saveToRoots(root)
    }


    /**
     * Setting dirtyAt to the current time means that even a root created as synced counts as dirty
     * in later passes until dirtyAt is cleared.
     */
    private fun createRoot(root: Synchronization, isSynch: Boolean) {
        log("createRoot")
        root.dirtyAt = System.currentTimeMillis()
        root.isDataSynchronizedWithServer = isSynch
        rootSyncValidator.dbScanHelper.saveToRoots(root)
        postRootToServer(root)
    }

    private fun markRootUnSynchronized(root: Synchronization) {
        log("markRootUnSynchronized")
        root.dirtyAt = System.currentTimeMillis()
        root.isDataSynchronizedWithServer = false
        rootSyncValidator.dbScanHelper.saveToRoots(root)
        postRootToServer(root)
    }

    /**
     * Unlike markRootUnSynchronized, this leaves dirtyAt as stored.
     */
    private fun markRootSynchronized(root: Synchronization) {
        log("markRootSynchronized")
        root.isDataSynchronizedWithServer = true
        rootSyncValidator.dbScanHelper.saveToRoots(root)
        postRootToServer(root)
    }

    /**
     * Without a local id no stored root is looked up, and validateRootStatus treats the missing
     * root as dirty.
     */
    private fun getSynchronizationRoot(id: Long?, externalId: Long?, type: SynchronizationType): Synchronization? {
        id ?: return null
        return rootSyncValidator.dbScanHelper.getFromRoots(id, externalId, type)
    }


    /**
     * Records lacking _id or externalId are saved but not sent; posting happens once both are set,
     * for example after setRootExternalId.
     */
    private fun postRootToServer(item: Synchronization) {
        item._id ?: return
        item.externalId ?: return
        postRootToServer(listOf(item))
    }

    /**
     * Errors from loading children are logged here and do not stop the pass.
     */
    private fun onRootSubscribeError(throwable: Throwable) {
        Log.e(KEY_TAG, "Error occurred during processing root", throwable)
        throwable.printStackTrace()
    }
    
    /**
     * Returning null makes checkSingleRootSynchronization skip the root.
     */
    abstract fun getRoot(localId: Long?, externalId: Long?) : T?

    abstract fun postRootToServer(items: List<Synchronization>)

    abstract fun getSynchronizationType(): SynchronizationType
    
    /**
     * Called after the domain object's synced flag has been set, just before the tree is
     * collapsed.
     */
    abstract fun putDbRoot(item: T)

}
