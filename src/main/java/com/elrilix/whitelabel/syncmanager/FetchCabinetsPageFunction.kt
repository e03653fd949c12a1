package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.Cabinet
import com.elrilix.whitelabel.model.PagedList
import kotlin.reflect.KClass

/**
 * Loads one page of cabinets and writes it to the database.
 */
internal class FetchCabinetsPageFunction (
        private val manager: FetchDataManager,
        private val newest: Cabinet?,
        private val cls: KClass<Cabinet>
)
    : Function1<Int, rx.Observable<PagedList<Cabinet>>>
{
    override fun invoke(p1: Int): rx.Observable<PagedList<Cabinet>> {
        // A null newest sends no update time, so every page is requested without that filter.
        return manager.service.getCabinets(p1, newest?.updatedAt)
                .flatMap {
                    manager.onPageLoaded(cls, p1)
                    manager.dbWritePage(it)
                }
    }
}
