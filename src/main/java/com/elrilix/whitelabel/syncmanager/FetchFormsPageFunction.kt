/*
 * Fetches one page of forms changed after the newest known form and writes them to the database.
 * If newest is null, null is passed as the since-time to getForms.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.Form
import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.Report
import kotlin.reflect.KClass
import rx.Observable

/**
 * Function to fetch one page of forms and write them to the database
 */
internal class FetchFormsPageFunction(private val manager: FetchDataManager, private val newest: Form?, private val cls: KClass<Report>) : (Int) -> Observable<PagedList<Form>> {

    override fun invoke(pageIdx: Int): Observable<PagedList<Form>> {
        return manager.service.getForms(pageIdx, newest?.updatedAt)
                .flatMap { loadPage(manager, cls, pageIdx, it) }
    }

    private fun loadPage(manager: FetchDataManager, cls: KClass<Report>, pageIdx: Int, it: PagedList<Form>): Observable<PagedList<Form>> {
        // This runs before dbWritePage, so the page is already reported as loaded even if the
        // write later fails.
        manager.onPageLoaded(cls, pageIdx)
        return manager.dbWritePage(it)
    }

}
