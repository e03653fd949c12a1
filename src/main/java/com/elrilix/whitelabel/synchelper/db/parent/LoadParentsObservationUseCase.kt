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
            // Every occurrence of an ownerId that an OBSERVATION item carries is removed, so
            // duplicate references collapse only when they match.
            removeAll(items.filter { it.type == type }.map { it.ownerId })
        }.filterNotNull()
        val externalIds = items.filter { it.ownerType == type }.map { it.exOwnerId }.toMutableList().apply {
            // Subtracts externalId rather than ownerId, so ids and externalIds may keep different
            // parents; null entries are dropped after subtraction.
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
