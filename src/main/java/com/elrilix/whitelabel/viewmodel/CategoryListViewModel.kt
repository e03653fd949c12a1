/*
 * Shows a searchable list of the active categories that belong to one project, which is identified
 * by an id read from the bundle. Construction injects dependencies and then watches that project's
 * row. Each non-null project it receives replaces the current category query with one over that
 * project's category ids. Results are sorted by lowercase name and written to unfilteredListData,
 * and both streams stop when instanceDestroyedSubject emits. Each activation asks the sync manager
 * to fetch users, projects, categories and questions.
 */
package com.elrilix.whitelabel.viewmodel

import com.elrilix.whitelabel.analytics.Analytics
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.CategoryTable
import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.db.ProjectTable
import com.elrilix.whitelabel.extensions.getAsObservable
import com.elrilix.whitelabel.extensions.getListAsObservable
import com.elrilix.whitelabel.model.Category
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import rx.Subscription
import javax.inject.Inject
import rx.lang.kotlin.filterNotNull

class CategoryListViewModel(bundle: JvmBundle) : SearchableListViewModel<Category>("Categories", bundle) {

    companion object {
        val KEY_EXTERNAL_PROJECT_ID = "CategoryListViewModel.projectId"
        /**
         * Stores project.id under KEY_EXTERNAL_PROJECT_ID; the init block reads it back, and its
         * !! throws if long_ returns null for that key.
         */
        fun create(project: Project): CategoryListViewModel {
            return CategoryListViewModel(
                    JvmBundle().put(KEY_EXTERNAL_PROJECT_ID, project.id)
            )
        }
    }

    @Inject lateinit var db: StorIOSQLite
    @Inject lateinit var config: Config
    @Inject lateinit var analytics: Analytics
    @Inject lateinit var syncManager: SyncManager
    @Inject lateinit var dbMetadata: DbMetadataHelper

    /**
     * A category matches when the search text appears anywhere in its name, ignoring case; for
     * example, "fire" matches "Fire Safety".
     */
    override val searchFilter = { value: Category, search: String ->
        value.name.contains(search, ignoreCase = true)
    }

    override var searchPlaceholder = "Search Categories"

    init {
        // Injection must come first because config and db are lateinit and are read just below;
        // reading them before inject would throw.
        DaggerService.appComponent.inject(this)
        title = config.categoriesDisplay
        searchPlaceholder = config.categoriesSearchDisplay

        val externalId = bundle.long_(KEY_EXTERNAL_PROJECT_ID)!!
        // Holds the current category query so that a later project emission can cancel it before
        // starting a new one.
        var categorySubscription: Subscription? = null
        db.getAsObservable(Project::class.java, ProjectTable.externalIdQuery(externalId))
                .filter { it != null }
                .takeUntil(instanceDestroyedSubject)
                .subscribe { project ->
                    this.project = project
                    // Without this, the old category stream would keep writing stale results into
                    // unfilteredListData alongside the new one after the project changes.
                    categorySubscription?.unsubscribe()
                    // When categoryIds is null, no new query starts, so the list keeps the last
                    // value it received.
                    project.categoryIds?.let {
                        categorySubscription = db.getListAsObservable(
                                Category::class.java,
                                CategoryTable.activeExternalIdsQuery(it, CategoryTable.NAME)
                        )
                                .takeUntil(instanceDestroyedSubject)
                                .map {
                                    // Sorting on lowercase keys gives case-insensitive order; for
                                    // example, "apple" comes before "Banana".
                                    it.sortedBy { it.name.toLowerCase() }
                                }
                                .subscribe { unfilteredListData.value = it }
                    }
                }
    }

    override fun dataToString(data: Category): String {
        return data.name
    }

    /**
     * Set only in the project subscriber, so reading it before the first non-null project arrives
     * throws.
     */
    lateinit var project: Project

    override fun onActivated() {
        super.onActivated()
        // Fetch results are not read here; the list changes only through the database streams
        // subscribed in init.
        syncManager.fetchInternalUsers()
        syncManager.fetchProjects()
        syncManager.fetchCategories()
        syncManager.fetchQuestions()
    }
}
