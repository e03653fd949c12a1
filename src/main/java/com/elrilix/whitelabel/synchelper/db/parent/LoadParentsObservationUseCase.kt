package com.elrilix.whitelabel.synchelper.db.parent

import com.elrilix.whitelabel.db.ObservationTable
import com.elrilix.whitelabel.extensions.getOneListAsObservable
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.synchelper.db.DBScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import rx.Observable

/**
 * Adds missing parent observations of the given items as Synchronization entries.
 */
class LoadParentsObservationUseCase(val db: StorIOSQLite, private val dbScanHelper: DBScanHelper) : BaseLoadParentsUseCase() {
        override fun execute(request: List<Synchronization>): Observable<List<Synchronization>> {
        return getParentObservation(request).flatMap { Observable.just(it) }
    }

    private fun getParentObservation(items: List<Synchronization>): Observable<List<Synchronization>> {
        val type = SynchronizationType.OBSERVATION
        // Parent observations referenced by the items but not already present among them
        val ids = items.filter { it.ownerType == type }.map { it.ownerId }.toMutableList().apply {
            // removeAll drops every copy of a matching value, so owners already present as items
            // are not fetched again; the local ids of OBSERVATION items are removed.
            removeAll(items.filter { it.type == type }.map { it.localId })
        }.filterNotNull()
        val externalIds = items.filter { it.ownerType == type }.map { it.exOwnerId }.toMutableList().apply {
            // External ids of OBSERVATION items are subtracted here, as their local ids are above;
            // null entries are dropped after subtraction.
            removeAll(items.filter { it.type == type }.map { it.externalId })
        }.filterNotNull()
        return db.getOneListAsObservable(Observation::class.java, ObservationTable.idsExternalIdsQuery(ids, externalIds))
                .flatMap { observations ->
                    mutableListOf<Synchronization>()
                            .apply {
                                // A null from getObservationWithTitle skips that observation;
                                // result is fetched parents followed by all input items, with no
                                // deduplication.
                                observations.forEach { observation ->
                                    dbScanHelper.getObservationWithTitle(observation)?.let { add(it) }
                                }
                            }
                            .let { list ->
                                Observable.just(list + items)
                            }
                }
    }
}
