/*
 * Requests one page of time cards changed since the newest known card and reports the page index
 * for cls. It then hands the page to the manager's dbWritePage, whose observable replaces the
 * fetch result downstream.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.TimeCard
import kotlin.reflect.KClass
import rx.Observable

internal class TimeCardsPageFunction(val manager: FetchDataManager,
                            val newest: TimeCard?,
                            val cls: KClass<TimeCard>
                            ) : (Int) -> Observable<PagedList<TimeCard>> {
    override fun invoke(i: Int): Observable<PagedList<TimeCard>> {
        return manager.service.getTimeCards(i, newest?.updatedAt)
                .flatMap { page ->
                    manager.onPageLoaded(cls, i)
                    manager.dbWritePage(page)
                }
    }
}
