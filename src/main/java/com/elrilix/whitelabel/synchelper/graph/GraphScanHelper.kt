/*
 * Keeps an in-memory graph of pending synchronization records and derives from it the list of root
 * records to publish. add and addAll put records into the items variable and a parallel list of
 * SyncGraph nodes, linking each node to its owner and to children already present, matched by type
 * plus local or external id; a record that is already known is updated in place instead. Each
 * change to items drives the pipeline built in init, which filters root types, maps answers and
 * observations to their root records through the validators, and publishes rootItems only when the
 * result differs from the last publication. stop clears all of this state.
 */
package com.elrilix.whitelabel.synchelper.graph

import android.util.Log
import com.elrilix.whitelabel.db.LessonTable
import com.elrilix.whitelabel.domain.sync.AnswerSynchronizationValidatorUseCase
import com.elrilix.whitelabel.domain.sync.ObservationSynchronizationValidatorUseCase
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.synchelper.SyncHelper
import com.elrilix.whitelabel.synchelper.db.IDBScanHelper
import com.elrilix.whitelabel.synchelper.model.SyncGraph
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.synchelper.util.convertRootTo
import com.elrilix.whitelabel.synchelper.util.Roots
import com.elrilix.whitelabel.util.Variable
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import java.util.Collections
import rx.Observable
import rx.lang.kotlin.onError
import rx.schedulers.Schedulers

class GraphScanHelper(
    val db: StorIOSQLite,
    private val dbScanHelper: IDBScanHelper
) : IGraphScanHelper {
    companion object {
        const val KEY_TAG = "GraphScanHelper"
    }

    /**
     * Every known record; assigning a new value is what makes the root pipeline in init run again.
     */
    private val items: Variable<List<Synchronization>> =
        Variable<List<Synchronization>>(Collections.synchronizedList(emptyList<Synchronization>()))
    /**
     * One node per record added through add, matched to records by type and local or external id;
     * edges are created in linkWithParent.
     */
    private val graph: MutableList<SyncGraph> =
        Collections.synchronizedList(mutableListOf<SyncGraph>())
    private val rootItems: Variable<List<Synchronization>> =
        Variable<List<Synchronization>>(Collections.synchronizedList(emptyList<Synchronization>()))
    /**
     * Copies of the last published roots, used only to detect changes in the subscriber below and
     * cleared by stop.
     */
    private val previousRootItems: MutableList<Synchronization> = mutableListOf()

    init {
        // Each emission re-reads items.value instead of using the emitted list, so roots are taken
        // from the latest state at processing time; emissions that arrive while one is being
        // processed are dropped.
        items.asObservable()
            .onBackpressureDrop()
            .subscribeOn(Schedulers.io())
            .flatMap { _ ->
                val rootItems = items.value.filter { Roots.roots.contains(it.type) }
                Observable.just(rootItems)
            }
            .onError {
                it.printStackTrace()
            }
            .map { rootItems ->
                transformItems(rootItems)
            }
            .subscribe(
                { rootList ->
                    // Roots are republished only when their content hashes differ from the last published ones
                    var hasChanges = !rootList.map { it.hashCode() }.toTypedArray()
                        .contentDeepEquals(previousRootItems.map { it.hashCode() }.toTypedArray())
                    // The hashes are compared by position, so the same roots in a new order count
                    // as a change; with nothing published yet, an empty root list gives no change
                    // and rootItems stays empty.
                    if (hasChanges){
                        rootItems.value = rootList
                        previousRootItems.clear()
                        // Copies are stored so that in-place updates that add makes to live
                        // records do not also change this snapshot.
                        rootList.map { data ->
                            val copyItem = data.copy()
                            previousRootItems.add(copyItem)
                            Log.d(KEY_TAG, "add to previous: ${copyItem.hashCode()}")
                        }
                        Log.d(KEY_TAG, "hasChanges detected update roots: $hasChanges rootItems: $rootItems")
                    }
                },
                { onItemSubscribeError(it) }
            )
    }

    override fun stop() {
        // Clearing previousRootItems as well means that after a restart the first non-empty roots
        // are published even if they equal those from before stop.
        items.value = Collections.synchronizedList(emptyList<Synchronization>())
        graph.clear()
        previousRootItems.clear()
        rootItems.value = Collections.synchronizedList(emptyList<Synchronization>())
    }

    private fun transformItems(rootItems: List<Synchronization>): List<Synchronization> {
        Log.d(KEY_TAG, "transformItems has ${rootItems.size}")
        // Without a current user the validators cannot run, so the roots pass through unfiltered.
        val currentUserId = SyncHelper.currentUserId ?: return rootItems
        val userId = currentUserId
        val result = mutableListOf<Synchronization>()
        rootItems.forEach { data ->
            when (data.type) {
                SynchronizationType.LESSON -> {
                    // A lesson is dropped only when it is found in the database and marked
                    // deleted; a lesson that is not found is kept.
                    val isLessonNotDeleted = isLessonNotDeleted(data.localId, data.externalId)
                    if (isLessonNotDeleted) {
                        result += data
                    }
                }

                SynchronizationType.ANSWER -> {
                    // A non-null first in the pair is turned into its root observation and merged;
                    // otherwise a non-null second keeps the answer itself; when both are null the
                    // answer is dropped.
                    val pair = AnswerSynchronizationValidatorUseCase(
                        data,
                        db,
                        userId
                    ).run()
                    when {
                        pair?.first != null -> {
                            val observation = pair.first!!.convertRootTo(dbScanHelper)
                            observation?.let {
                                validateObservationStatus(result, it, data)
                            }
                        }

                        pair?.second != null -> {
                            result += data
                        }
                    }
                }

                SynchronizationType.OBSERVATION -> {
                    // The observation is dropped when the validator returns null or convertRootTo
                    // finds no root for it.
                    val observation = ObservationSynchronizationValidatorUseCase(
                        data,
                        db,
                        userId
                    ).run()
                    observation?.let {
                        val rootObservation = it.convertRootTo(dbScanHelper)
                        rootObservation?.let {
                            validateObservationStatus(result, it, data)
                        }
                    }
                }

                else -> {
                    // Root types other than these three are published unchanged.
                    result += data
                }
            }
        }

        return result
    }

    /**
     * Merges sync status so that several records resolving to the same root give one entry; for
     * example, entries with synced=true, dirtyAt=null and then synced=false, dirtyAt=t merge into
     * synced=false, dirtyAt=t.
     */
    private fun validateObservationStatus(
        result: MutableList<Synchronization>,
        observation: Synchronization,
        item: Synchronization
    ) {
        val findItem = result.find {
            it.type == observation.type &&
                    ((it.localId != null && it.localId == observation.localId) ||
                            (it.externalId != null && it.externalId == observation.externalId))
        }
        if (findItem == null) {
            // The first record that reaches a root passes its status on to the converted root
            // object before that object is published.
            observation.isDataSynchronizedWithServer = item.isDataSynchronizedWithServer
            observation.hasUnSynchronizedLeafs = item.hasUnSynchronizedLeafs
            observation.dirtyAt = item.dirtyAt
            result += observation
        } else {
            findItem.isDataSynchronizedWithServer =
                findItem.isDataSynchronizedWithServer &&
                        item.isDataSynchronizedWithServer
            findItem.hasUnSynchronizedLeafs =
                findItem.hasUnSynchronizedLeafs || item.hasUnSynchronizedLeafs
            findItem.dirtyAt = findItem.dirtyAt ?: item.dirtyAt
        }
    }

    private fun isLessonNotDeleted(id: Long?, externalId: Long?): Boolean {
        val lesson: Lesson? = queryLesson(id, externalId)
        return lesson == null || !lesson.isDeleted
    }

    /**
     * The local id takes precedence and the external id is used only when the local id is null;
     * with both null there is no lesson, so the record counts as not deleted.
     */
    private fun queryLesson(id: Long?, externalId: Long?): Lesson? {
        return when {
            id != null -> {
                db.getBlocking<Lesson>(
                    Lesson::class.java,
                    LessonTable.idQuery(id)
                )
            }
            externalId == null -> {
                null
            }
            else -> {
                db.getBlocking<Lesson>(
                    Lesson::class.java,
                    LessonTable.externalIdQuery(externalId)
                )
            }
        }
    }

    /**
     * Builds a new list with the same elements so that items emits again after add has changed a
     * record in place.
     */
    private fun invalidateList() {
        items.value = emptyList<Synchronization>() + items.value
    }

    /**
     * Removes only this record and not its descendants, unlike collapseRootItemWithChilds; the
     * graph node is removed by equality with a fresh SyncGraph that wraps the item.
     */
    override fun remove(item: Synchronization) {
        val graphData = SyncGraph(item)
        items.value = items.value - item
        graph -= graphData
    }

    override fun addAll(inputs: List<Synchronization>) {
        Log.d(KEY_TAG, "addAll count: ${inputs.size}")
        inputs.forEach {
            add(it)
        }
    }

    /**
     * A record already known by type and local or external id is updated field by field, so it
     * keeps its identity and graph node; only a new record gets a node and links.
     */
    @Synchronized
    override fun add(item: Synchronization?) {
        if (item == null) {
            return
        }
        if (!hasItem(item)) {
            Log.d(KEY_TAG, "addItem: $item")
            val graphData = SyncGraph(item)
            items.value = items.value + item
            graph += graphData
            linkWithParent(item, graphData)
        } else {
            val findItem = getItem(item.type, item.localId, item.externalId)
            if (findItem != null) {
                findItem.name = item.name
                findItem.dirtyAt = item.dirtyAt
                findItem.isDataSynchronizedWithServer = item.isDataSynchronizedWithServer
                findItem.externalId = item.externalId
                findItem.exOwnerId = item.exOwnerId
                findItem.hasUnSynchronizedLeafs = item.hasUnSynchronizedLeafs
                invalidateList()
            } else {
                Log.d(KEY_TAG, "has item but! get item return null!!!")
            }
        }
    }

    /**
     * Links in both directions so that insertion order does not matter: an answer added before its
     * owning observation is attached as a child when the observation arrives.
     */
    private fun linkWithParent(item: Synchronization?, graphNode: SyncGraph) {
        Log.d(KEY_TAG, "try to linkWithParent: $item")
        val parentItem = getParentItem(item)
        if (parentItem != null) {
            val findInGraph = findInGraph(parentItem)
            findInGraph?.addChild(graphNode)
        }
        val childs = getChildItems(item)
        childs?.let {
            childs.forEach {
                val childInGraphNode = findInGraph(it)
                childInGraphNode?.let {
                    graphNode.addChild(childInGraphNode)
                }
            }
        }
    }

    /**
     * Resolves the owner through ownerType, ownerId and exOwnerId; the result is null when no
     * owner record is in items.
     */
    private fun getParentItem(item: Synchronization?): Synchronization? {
        return item?.let {
            getItem(it.ownerType, it.ownerId, it.exOwnerId)
        }
    }

    /**
     * A record is a child when its ownerType equals this type and its ownerId matches the local id
     * or its exOwnerId matches the external id, with both sides non-null.
     */
    @Synchronized
    private fun getChildItems(item: Synchronization?): List<Synchronization>? {
        return item?.let {
            items.value.filter { i ->
                i.ownerType != null && i.ownerType == it.type &&
                        ((i.ownerId != null && it.localId != null && i.ownerId == it.localId) ||
                                (i.exOwnerId != null && it.externalId != null && i.exOwnerId == it.externalId))
            }
        }
    }

    /**
     * Uses the same matching as getItem, but on graph nodes, so a record that is in items without
     * a node gives null.
     */
    @Synchronized
    private fun findInGraph(item: Synchronization): SyncGraph? {
        return graph.find { graphNode ->
            (graphNode.data.type == item.type) &&
                    ((graphNode.data.localId != null && graphNode.data.localId == item.localId) ||
                            (graphNode.data.externalId != null && graphNode.data.externalId == item.externalId))
        }
    }

    @Synchronized
    override fun logData(key: String) {
        GraphLogger.logGraphDataAsTree(key, graph)
    }

    /**
     * A match needs an equal type plus a non-null localId equal to id or a non-null externalId
     * equal to exId, so two null ids never match.
     */
    private fun getItem(type: SynchronizationType?, id: Long?, exId: Long?): Synchronization? {
        if (type == null && id == null && exId == null) {
            return null
        }
        return items.value.find { i ->
            i.type == type && ((i.localId != null && i.localId == id) || (i.externalId != null && i.externalId == exId))
        }
    }

    private fun hasItem(item: Synchronization): Boolean {
        return getItem(
            item.type,
            item.localId,
            item.externalId
        ) != null
    }

    /**
     * Walks up the owner chain and returns the topmost ancestor, the item itself when it has no
     * parent, or null for a null item.
     */
    override fun getGrandParent(item: Synchronization?): Synchronization? {
        var currentItem = item
        var grandParent = getParentItem(currentItem)
        while (grandParent != null) {
            currentItem = grandParent
            grandParent = getParentItem(currentItem)
        }
        return currentItem
    }

    /**
     * When the record has no graph node, nothing is removed.
     */
    override fun collapseRootItemWithChilds(item: Synchronization) {
        Log.d(KEY_TAG, "collapse Item with childs: $item")
        val graphItem = findInGraph(item)
        if (graphItem != null) {
            removeItem(graphItem)
        }
    }

    /**
     * Removes the node depth-first and then all of its descendants from both items and graph, and
     * each assignment to items starts another run of the root pipeline.
     */
    @Synchronized
    private fun removeItem(item: SyncGraph) {
        items.value = items.value - item.data
        Log.d(KEY_TAG, "remove child from graph: $item")
        graph.remove(item)
        item.childs?.forEach {
            removeItem(it)
        }
    }

    override fun getRootGraphAsObservable(): Observable<List<Synchronization>> =
        rootItems.asObservable()

    /**
     * Exposes the live variable itself, so writes made by callers reach the root pipeline
     * directly.
     */
    override fun getGraph(): Variable<List<Synchronization>> = items

    override fun getRootGraph(): List<Synchronization> = rootItems.value

    /**
     * After onError the subscription built in init is terminated, so roots are no longer
     * republished for this instance.
     */
    private fun onItemSubscribeError(throwable: Throwable) {
        Log.e(KEY_TAG, "Error occurred during processing item", throwable)
        throwable.printStackTrace()
    }
}
