/*
 * Fetches one numbered page of procedures with the newest stored procedure's update time, or null
 * if none, reports the page number through onPageLoaded and continues with the Observable that
 * dbWritePage returns.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.Procedure
import rx.Observable
import kotlin.reflect.KClass

/**
 * Handle paging of procedures.
 */

internal class FetchProceduresPageLoader(
        private val manager: FetchDataManager,
        private val newest: Procedure?,
        private val cls: KClass<Procedure>) : Function1<Int, Observable<PagedList<Procedure>>> {

    override fun invoke(page: Int): Observable<PagedList<Procedure>> {

        return manager.service.getProcedures(page, newest?.updatedAt)
                .flatMap {
                    manager.onPageLoaded(cls, page)
                    manager.dbWritePage(it)
                }
    }
}
