/*
 * Gathers dirty report data as Synchronization entries in a fixed order: report fields, then
 * multi-answer links, then reports. execute chains three query observables through nested
 * flatMaps, so each later query runs only after the earlier ones have emitted. Reports are the
 * only rows filtered, dropping temporary ones and those the helper returns null for.
 */
package com.elrilix.whitelabel.synchelper.db.dirty

import com.elrilix.whitelabel.db.ReportField2MultiAnswerTable
import com.elrilix.whitelabel.db.ReportFieldTable
import com.elrilix.whitelabel.db.ReportTable
import com.elrilix.whitelabel.extensions.getOneListAsObservable
import com.elrilix.whitelabel.model.Report
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.model.ReportField2MultiAnswer
import com.elrilix.whitelabel.synchelper.db.DBScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.util.convertTo
import com.elrilix.whitelabel.util.UseCase
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import rx.Observable

class LoadDirtyReportUseCase(
        val db: StorIOSQLite,
        private val dbScanHelper: DBScanHelper
) : UseCase<Any, Observable<List<Synchronization>>> {

    /**
     * Example: 2 dirty fields and 1 multi-answer row give a 3-item list. With 3 dirty reports of
     * which one is temporary, at most 2 more are appended, so the result has at most 5 entries.
     */
    override fun execute(request: Any): Observable<List<Synchronization>> {

        return getDirtyReportFields().flatMap { reportFields ->
            getDirtyReportField2MultiAnswers().flatMap { multiAnswers ->
                Observable.just(reportFields + multiAnswers)
            }
        }.flatMap { answers ->
            getDirtyReports().flatMap { reports ->
                Observable.just(answers + reports)
            }
        }
    }

    private fun getDirtyReportFields(): Observable<List<Synchronization>> =
            db.getOneListAsObservable<ReportField>(ReportFieldTable.DIRTY_QUERY)
                    .flatMap { Observable.just(it.convertTo()) }

    private fun getDirtyReportField2MultiAnswers(): Observable<List<Synchronization>> =
            db.getOneListAsObservable<ReportField2MultiAnswer>(ReportField2MultiAnswerTable.DIRTY_QUERY)
                    .flatMap { Observable.just(it.convertTo()) }

    /**
     * The helper's results are emitted without a convertTo call, so they must already be
     * Synchronization values to match the return type.
     */
    private fun getDirtyReports(): Observable<List<Synchronization>> =
            db.getOneListAsObservable<Report>(ReportTable.DIRTY_QUERY)
                    .flatMap { dirtyReports ->
                        Observable.just(dirtyReports
                                .filterNot { it.temporary }
                                .mapNotNull { dbScanHelper.getReportWithTitle(it) })
                    }

}
