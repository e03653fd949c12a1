/*
 * Adds to a batch of synchronization items the toolbox talks that own some of them but are not in
 * the batch yet. A single lookup matches parents by local or external id, turns each found row
 * into an item and emits it before the original items.
 */
package com.elrilix.whitelabel.synchelper.db.parent

import com.elrilix.whitelabel.db.ToolboxTalkTable
import com.elrilix.whitelabel.extensions.getOneListAsObservable
import com.elrilix.whitelabel.model.ToolboxTalk
import com.elrilix.whitelabel.synchelper.db.DBScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import rx.Observable

class LoadParentsToolboxTalkUseCase(val db: StorIOSQLite,
                                    private val dbScanHelper: DBScanHelper
): BaseLoadParentsUseCase() {

    override fun execute(request: List<Synchronization>): Observable<List<Synchronization>> {
        return getParentToolboxTalk(request).flatMap { Observable.just(it) }
    }

    // Loads the parent toolbox talks referenced by the items and puts them ahead of the items
    private fun getParentToolboxTalk(items: List<Synchronization>): Observable<List<Synchronization>> {
        val type = SynchronizationType.TOOLBOX_TALK

        // Example: a talk with localId 3 in the batch and children owned by 3 and 8 leave idList
        // [8]. Null owner ids are dropped afterwards.
        val ownerIds = items.filter { it.ownerType == type }
                .map{ it.ownerId }
                .toMutableList()
        ownerIds.removeAll(items.filter { it.type == type }
                .map { it.localId })

        val idList = ownerIds.filterNotNull()

        val exOwnerIds = items.filter { it.ownerType == type }
                .map{ it.exOwnerId }
                .toMutableList()
        exOwnerIds.removeAll(items.filter { it.type == type }
                .map { it.externalId })

        val  exIdList = exOwnerIds.filterNotNull()

        return db.getOneListAsObservable(ToolboxTalk::class.java, ToolboxTalkTable.idsExternalIdsQuery(idList, exIdList))
                .flatMap { Observable.just(it.mapNotNull { dbScanHelper.getToolboxTalkWithTitle(it) } + items) }

    }
}
