/*
 * Fetches one page of toolbox topics updated after the newest stored topic and reports the page
 * index to the manager under cls. The result is the manager's dbWritePage observable for the page,
 * so emission waits on that write.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.ToolboxTalk
import com.elrilix.whitelabel.model.ToolboxTopic
import kotlin.reflect.KClass
import rx.Observable

internal class ToolboxTopicsPageFunction(val manager: FetchDataManager,
                                val newest: ToolboxTopic?,
                                val cls: KClass<ToolboxTalk>
                                ) : (Int) -> Observable<PagedList<ToolboxTopic>> {
    override fun invoke(i: Int): Observable<PagedList<ToolboxTopic>> {
        return manager.service.getToolboxTopics(i, newest?.updatedAt)
                .flatMap { page ->
                    manager.onPageLoaded(cls, i)
                    manager.dbWritePage(page)
                }
    }
}
