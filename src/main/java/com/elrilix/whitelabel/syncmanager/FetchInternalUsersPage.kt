/*
 * Fetches one page of internal users by page number, passing the newest known user's updatedAt, or
 * null when there is none. Once the page arrives, it reports the page as loaded and hands it to
 * dbWritePage, whose Observable is what the caller receives.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.InternalUser
import com.elrilix.whitelabel.model.PagedList
import kotlin.reflect.KClass
import rx.Observable

internal class FetchInternalUsersPage(private val fetchDataManager: FetchDataManager,
                                      private val newest: InternalUser?,
                                      private val cls: KClass<InternalUser>)
    : (Int) -> Observable<PagedList<InternalUser>> {

    override fun invoke(page: Int): Observable<PagedList<InternalUser>> {
        return fetchDataManager.service.getUsers(page, newest?.updatedAt)
                .flatMap {
                    fetchDataManager.onPageLoaded(cls, page)
                    fetchDataManager.dbWritePage(it)
                }
    }
}
