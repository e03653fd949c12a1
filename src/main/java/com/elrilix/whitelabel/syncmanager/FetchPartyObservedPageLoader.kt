/*
 * Loads one numbered page of observed parties, passing the newest stored record's update time or
 * null, calls onPageLoaded with the page number, and then emits the result of dbWritePage for that
 * page.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.PartyObserved
import rx.Observable
import kotlin.reflect.KClass

internal class FetchPartyObservedPageLoader(
        private val manager: FetchDataManager,
        private val newest: PartyObserved?,
        private val cls: KClass<PartyObserved>) : Function1<Int, Observable<PagedList<PartyObserved>>> {

    override fun invoke(page: Int): Observable<PagedList<PartyObserved>> {
        return manager.service.getPartyObserved(page, newest?.updatedAt)
                .flatMap {
                    manager.onPageLoaded(cls, page)
                    manager.dbWritePage(it)
                }
    }
}
