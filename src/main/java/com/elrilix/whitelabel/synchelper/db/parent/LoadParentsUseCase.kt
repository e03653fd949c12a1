/*
 * Sends a list of synchronization items through a fixed chain of parent-loading steps, all given
 * the same database and scan helper, then writes each resulting item to the debug log before
 * passing the list on. The steps run in sequence, and each receives the list emitted by the step
 * before it.
 */
package com.elrilix.whitelabel.synchelper.db.parent

import android.util.Log
import com.elrilix.whitelabel.synchelper.db.DBScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import rx.Observable

class LoadParentsUseCase(
    val db: StorIOSQLite,
    private val dbScanHelper: DBScanHelper
) : BaseLoadParentsUseCase() {
    override fun execute(request: List<Synchronization>): Observable<List<Synchronization>> {
        return getParentItems(request)
            .doOnNext {
                Log.d(KEY_TAG, "log current dirty and parent cash")
                logGDBData(it)
            }
    }

    private fun logGDBData(items: List<Synchronization>) {
        for (item in items)
            Log.d(KEY_TAG, "object: $item")
    }

    private fun getParentItems(items: List<Synchronization>): Observable<List<Synchronization>> {
        Log.d(KEY_TAG, "getParentItems")
        // The step order matters because each step works on the previous step's output. An error
        // from any step ends the stream, and later steps do not run.
        return LoadParentsGeneralUseCase(db, dbScanHelper).execute(items)
            .flatMap { itemsList ->
                LoadParentsReportUseCase(db, dbScanHelper).execute(itemsList)
            }
            .flatMap { itemsList ->
                LoadParentsToolboxTalkUseCase(db, dbScanHelper).execute(itemsList)
            }
            .flatMap { itemsList ->
                LoadParentsObservationUseCase(db, dbScanHelper).execute(itemsList)
            }
            .flatMap { itemsList ->
                LoadParentsAnswerUseCase(db, dbScanHelper).execute(itemsList)
            }
            .flatMap { itemsList ->
                LoadParentsLessonUseCase(db, dbScanHelper).execute(itemsList)
            }
    }

    companion object{
        /**
         * The debug log tag used for every log line in this class.
         */
        const val KEY_TAG = "LoadParents"
    }
}
