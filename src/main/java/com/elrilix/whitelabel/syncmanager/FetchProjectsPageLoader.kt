/*
 * Loads one numbered page of minimal projects, converts each to a Project and stores that list
 * directly in the database, then emits the minimal page unchanged.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.extensions.putListAsObservable
import com.elrilix.whitelabel.model.MinimalProject
import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.Project
import rx.Observable
import kotlin.reflect.KClass

internal class FetchProjectsPageLoader(
        private val manager: FetchDataManager,
        private val force: Boolean,
        private val newest: Project?,
        private val cls: KClass<Project>) : Function1<Int, Observable<PagedList<MinimalProject>>> {

    override fun invoke(page: Int): Observable<PagedList<MinimalProject>> {
        // When force is true the update time is always null, even if newest exists; otherwise it
        // is newest's time or null.
        return manager.service.getProjects(page, if (force) null else newest?.updatedAt)
                .flatMap {
                    manager.onPageLoaded(cls, page)
                    manager.db.putListAsObservable(it.results.map { Project(it) }).map { _ -> it }
                }
    }
}
