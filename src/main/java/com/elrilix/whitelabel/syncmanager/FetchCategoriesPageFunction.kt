/*
 * Fetches one page of categories changed since newest, reports the page through onPageLoaded, then
 * writes it with dbWritePage.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.Category
import com.elrilix.whitelabel.model.PagedList
import kotlin.reflect.KClass

internal class FetchCategoriesPageFunction (
        private val manager: FetchDataManager,
        private val newest: Category?,
        private val cls: KClass<Category>
)
    : Function1<Int, rx.Observable<PagedList<Category>>>
{
    override fun invoke(page: Int): rx.Observable<PagedList<Category>> {
        return manager.service.getCategories(page, newest?.updatedAt)
                .flatMap {
                    // The load is reported before the write, and the written page is the emitted
                    // result.
                    manager.onPageLoaded(cls, page)
                    manager.dbWritePage(it)
                }
    }
}
