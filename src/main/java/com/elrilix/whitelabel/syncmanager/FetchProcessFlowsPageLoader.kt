/*
 * Fetches one numbered page of process flows using the newest stored flow's update time, or null
 * without one; onPageLoaded is called before dbWritePage, whose Observable becomes the result.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.ProcessFlow
import rx.Observable
import kotlin.reflect.KClass

/**
 * Handle paging of process flows.
 */

internal class FetchProcessFlowsPageLoader(
        private val manager: FetchDataManager,
        private val newest: ProcessFlow?,
        private val cls: KClass<ProcessFlow>) : Function1<Int, Observable<PagedList<ProcessFlow>>> {

    override fun invoke(page: Int): Observable<PagedList<ProcessFlow>> {

        return manager.service.getProcessFlows(page, newest?.updatedAt)
                .flatMap {
                    manager.onPageLoaded(cls, page)
                    manager.dbWritePage(it)
                }
    }
}
