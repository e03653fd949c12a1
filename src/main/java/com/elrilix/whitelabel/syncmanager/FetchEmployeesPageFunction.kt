package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.Employee
import com.elrilix.whitelabel.model.PagedList
import kotlin.reflect.KClass
import rx.Observable

/**
 * Maps a page index to an observable that fetches that page and writes it to the database. When
 * newest is null, null is passed as the updated-since value.
 */
internal class FetchEmployeesPageFunction(private val manager: FetchDataManager, private val newest: Employee?, private val cls: KClass<Employee>) : (Int) -> Observable<PagedList<Employee>> {

    override fun invoke(pageIdx: Int): Observable<PagedList<Employee>> {
        // Fetch the requested page of employees updated since the newest known one
        return manager.service.getEmployees(pageIdx, newest?.updatedAt)
                // On success, load it into the database
                .flatMap { loadPage(manager, cls, pageIdx, it) }
    }

    private fun loadPage(manager: FetchDataManager, cls: KClass<Employee>, pageIdx: Int, it: PagedList<Employee>): Observable<PagedList<Employee>> {
        // Runs as soon as the page arrives, before the write returned below has completed.
        manager.onPageLoaded(cls, pageIdx)
        return manager.dbWritePage(it)
    }

}
