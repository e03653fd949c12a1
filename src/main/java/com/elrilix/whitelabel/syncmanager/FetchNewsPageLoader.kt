/*
 * Loads one numbered page of news topics, passing the newest stored topic's update time or null
 * when none is known, reports the page to the manager, then emits whatever dbWritePage emits for
 * it.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.SafetyTopic
import rx.Observable
import kotlin.reflect.KClass

internal class FetchNewsPageLoader(
        private val manager: FetchDataManager,
        private val newest: SafetyTopic?,
        private val cls: KClass<SafetyTopic>) : Function1<Int, Observable<PagedList<SafetyTopic>>> {

    override fun invoke(page: Int): Observable<PagedList<SafetyTopic>> {

        return manager.service.getNews(page, newest?.updatedAt)
                .flatMap {
                    manager.onPageLoaded(cls, page)
                    manager.dbWritePage(it)
                }
    }
}
