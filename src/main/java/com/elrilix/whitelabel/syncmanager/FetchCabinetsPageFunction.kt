/*
 * Fetches one page of cabinets changed since newest, reports the page through onPageLoaded, then
 * writes it with dbWritePage.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.Cabinet
import com.elrilix.whitelabel.model.PagedList
import kotlin.reflect.KClass

internal class FetchCabinetsPageFunction (
        private val manager: FetchDataManager,
        private val newest: Cabinet?,
        private val cls: KClass<Cabinet>
)
    : Function1<Int, rx.Observable<PagedList<Cabinet>>>
{
    override fun invoke(page: Int): rx.Observable<PagedList<Cabinet>> {
        return manager.service.getCabinets(page, newest?.updatedAt)
                .flatMap {
                    // The load is reported before the write, and the written page is the emitted
                    // result.
                    manager.onPageLoaded(cls, page)
                    manager.dbWritePage(it)
                }
    }
}
