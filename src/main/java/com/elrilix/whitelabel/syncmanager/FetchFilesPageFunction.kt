/*
 * Fetches one page of cabinet files updated since the newest locally known file and writes that
 * page to the database. When called with a page index, it requests that page from the service and
 * passes the result to loadPage once it arrives.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.CabinetFile
import com.elrilix.whitelabel.model.PagedList
import kotlin.reflect.KClass
import rx.Observable

internal class FetchFilesPageFunction(private val manager: FetchDataManager, private val newest: CabinetFile?, private val cls: KClass<CabinetFile>) : (Int) -> Observable<PagedList<CabinetFile>> {

    override fun invoke(pageIdx: Int): Observable<PagedList<CabinetFile>> {
        return manager.service.getCabinetFiles(pageIdx, newest?.updatedAt)
                .flatMap { loadPage(manager, cls, pageIdx, it) }
    }

    private fun loadPage(manager: FetchDataManager, cls: KClass<CabinetFile>, pageIdx: Int, it: PagedList<CabinetFile>): Observable<PagedList<CabinetFile>> {
        // The manager is told the page has loaded before the database write begins.
        manager.onPageLoaded(cls, pageIdx)
        return manager.dbWritePage(it)
    }

}
