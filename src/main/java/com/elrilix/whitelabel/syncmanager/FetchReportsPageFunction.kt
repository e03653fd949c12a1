/*
 * Fetches one page of reports newer than the newest known report and stores them. Calling it with
 * a page index chains the service call into loadPage. The returned Observable emits whatever the
 * database write emits, and it errors if either step fails.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.Report
import kotlin.reflect.KClass
import rx.Observable

/**
 * Function to fetch one page of reports and write them to the database
 */
internal class FetchReportsPageFunction(private val manager: FetchDataManager, private val newest: Report?, private val cls: KClass<Report>) : (Int) -> Observable<PagedList<Report>> {

    override fun invoke(pageIdx: Int): Observable<PagedList<Report>> {
        return manager.service.getReports(pageIdx, newest?.updatedAt)
                .flatMap { loadPage(manager, cls, pageIdx, it) }
    }

    private fun loadPage(manager: FetchDataManager, cls: KClass<Report>, pageIdx: Int, it: PagedList<Report>): Observable<PagedList<Report>> {
        manager.onPageLoaded(cls, pageIdx)
        // Reports are written through dbWriteReportPage, not the generic dbWritePage that the
        // other page functions use.
        return manager.dbWriteReportPage(it)
    }

}
