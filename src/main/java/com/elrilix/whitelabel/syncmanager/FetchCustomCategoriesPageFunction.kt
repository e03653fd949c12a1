/*
 * Fetches one page of custom categories and writes it with dbWritePage.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.Category
import com.elrilix.whitelabel.model.PagedList

internal class FetchCustomCategoriesPageFunction (
        private val manager: FetchDataManager
) : Function1<Int, rx.Observable<PagedList<Category>>>
{
    override fun invoke(page: Int): rx.Observable<PagedList<Category>> {
        // There is no updatedAt filter and no onPageLoaded call.
        return manager.service.getCustomCategories(page)
                .flatMap { manager.dbWritePage(it) }
    }
}
