/*
 * Collects dirty records of several kinds into one list and logs each item before passing the list
 * on. The general loader runs first, followed by the report, toolbox, observation, answer and
 * lesson loaders. Each is chained with flatMap, so a loader starts only after the previous stage
 * emits, and its list is appended to the running total. A fresh loader is built for each emission,
 * and every loader shares the database and scan helper given to this use case.
 */
package com.elrilix.whitelabel.synchelper.db.dirty

import android.util.Log

import com.elrilix.whitelabel.synchelper.db.DBScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.util.UseCase
import com.pushtorefresh.storio.sqlite.StorIOSQLite

import rx.Observable

class LoadDirtyDataUseCase(val db: StorIOSQLite,
                           private val dbScanHelper: DBScanHelper) :
        UseCase<Any?, Observable<List<Synchronization>>> {

    companion object {
        const val KEY_TAG: String = "LoadDirtyData"
    }

    /**
     * The request is not used, and each combined list is logged item by item, then emitted
     * unchanged.
     */
    override fun execute(request: Any?): Observable<List<Synchronization>> {
        return getDirtyItems()
                .doOnNext {
                    Log.d(KEY_TAG, "log current dirty cash")
                    logGDBData(it)
                }
    }

    private fun logGDBData(items: List<Synchronization>) {
        items.forEach {
            Log.d(KEY_TAG, "object: $it")
        }
    }

    /**
     * Because each stage is nested in the previous stage's flatMap, items come out in this order:
     * general, report, toolbox, observation, answer, lesson. If any stage completes without
     * emitting or fails, no combined list is emitted.
     */
    private fun getDirtyItems(): Observable<List<Synchronization>> {
        Log.d(KEY_TAG, "getDirtyItems")
        return LoadDirtyGeneralUseCase(db, dbScanHelper).execute(null)
                .flatMap { general ->
                    LoadDirtyReportUseCase(db, dbScanHelper).execute(Unit)
                            .flatMap { report -> Observable.just(general + report) }
                }
                .flatMap { all ->
                    LoadDirtyToolboxUseCase(db, dbScanHelper).execute(Unit)
                            .flatMap { toolbox -> Observable.just(all + toolbox) }
                }
                .flatMap { current ->
                    LoadDirtyObservationUseCase(db, dbScanHelper).execute(Unit)
                            .flatMap { observation -> Observable.just(current + observation) }
                }
                .flatMap { current ->
                    LoadDirtyAnswerUseCase(db, dbScanHelper).execute(null)
                            .flatMap { answer -> Observable.just(current + answer) }
                }
                .flatMap { current ->
                    LoadDirtyLessonUseCase(db, dbScanHelper).execute(null)
                            .flatMap { lesson -> Observable.just(current + lesson) }
                }
    }
}
