/*
 * Collects every dirty observation note and observation as Synchronization entries. execute first
 * runs the note query, then for each list it emits runs the observation query and emits the two
 * lists joined, notes first. Observations pass through the helper that attaches titles before
 * conversion, while notes are converted as read.
 */
package com.elrilix.whitelabel.synchelper.db.dirty

import com.elrilix.whitelabel.db.ObservationNoteTable
import com.elrilix.whitelabel.db.ObservationTable
import com.elrilix.whitelabel.extensions.getOneListAsObservable
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.ObservationNote
import com.elrilix.whitelabel.synchelper.db.DBScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.util.convertTo
import com.elrilix.whitelabel.util.UseCase
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import rx.Observable

class LoadDirtyObservationUseCase(
        val db: StorIOSQLite,
        private val dbScanHelper: DBScanHelper
) : UseCase<Any, Observable<List<Synchronization>>> {

    /**
     * The request is ignored. Because the observation query is nested in the note query's flatMap,
     * nothing is emitted unless both queries emit, and an error from either ends the stream. An
     * empty list on either side just yields the other list.
     */
    override fun execute(request: Any): Observable<List<Synchronization>> {

        return getDirtyObservationNotes().flatMap { notes ->
            getDirtyObservations().flatMap { observations ->
                Observable.just(notes + observations)
            }
        }
    }

    private fun getDirtyObservationNotes(): Observable<List<Synchronization>> =
            db.getOneListAsObservable<ObservationNote>(ObservationNoteTable.DIRTY_QUERY)
                    .flatMap { dirtyNotes ->
                        Observable.just(dirtyNotes.convertTo())
                    }


    private fun getDirtyObservations(): Observable<List<Synchronization>> =
            db.getOneListAsObservable<Observation>(ObservationTable.DIRTY_QUERY)
                    .flatMap { dirtyObservations ->
                        // Only non-temporary observations that have a title are converted
                        val titledObservations = dirtyObservations
                                .filterNot { it.temporary }
                                .mapNotNull { dbScanHelper.getObservationWithTitle(it) }

                        Observable.just(titledObservations.convertTo())
                    }
}
