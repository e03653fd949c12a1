/*
 * Fetches one page of app projects updated since the newest stored project and wraps each result
 * in a Project. It writes them to the database and emits the original page only once that write's
 * observable emits.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.extensions.putListAsObservable
import com.elrilix.whitelabel.model.AppProject
import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.Project
import rx.Observable

internal class FetchProjectsPageFunction(val manager: FetchDataManager,
                                val newest: Project?) : (Int) -> Observable<PagedList<AppProject>> {
    override fun invoke(i: Int): Observable<PagedList<AppProject>> {
        return manager.service.getAppProjects(i, newest?.appProjectUpdatedAt)
                .flatMap { page ->
                    manager.db.putListAsObservable(page.results.map { Project(it) })
                            .map { page }
                }
    }
}
