/*
 * Fetches one page of issues by page number, sending the newest known issue's updatedAt, or null
 * when there is none. On arrival, it marks the page loaded through onPageLoaded, then returns the
 * Observable from dbWritePage.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.Issue
import com.elrilix.whitelabel.model.PagedList
import kotlin.reflect.KClass
import rx.Observable

internal class FetchIssuesPage(private val fetchDataManager: FetchDataManager,
                               private val newest: Issue?,
                               private val cls: KClass<Issue>)
    : (Int) -> Observable<PagedList<Issue>> {

    override fun invoke(page: Int): Observable<PagedList<Issue>> {
        return fetchDataManager.service.getIssues(page, newest?.updatedAt)
                .flatMap {
                    fetchDataManager.onPageLoaded(cls, page)
                    fetchDataManager.dbWritePage(it)
                }
    }
}
