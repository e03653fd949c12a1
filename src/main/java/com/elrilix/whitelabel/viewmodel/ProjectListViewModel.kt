/*
 * Exposes the signed-in user's projects as a list that can be searched by name, without regard to
 * case. In init, dependencies are injected first, then the title and placeholder are taken from
 * config, and the user's project query is bound to unfilteredListData. Each activation asks the
 * sync manager to fetch projects and questions.
 */
package com.elrilix.whitelabel.viewmodel

import android.util.Log
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.ProjectTable
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.getListAsObservable
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import javax.inject.Inject

class ProjectListViewModel(bundle: JvmBundle)
    : SearchableListViewModel<Project>("Projects", bundle) {
    companion object {
        private const val TAG = "ProjectListViewModel"
        fun create() : ProjectListViewModel = ProjectListViewModel(JvmBundle())
    }

    //region Injected
    @Inject lateinit var db: StorIOSQLite
    @Inject lateinit var accountManager : AccountManager
    @Inject lateinit var syncManager : SyncManager
    @Inject lateinit var config: Config
    //endregion

    override fun dataToString(data: Project): String = data.name
    /**
     * Matches a substring without regard to case, so "road" matches a project named "North
     * Roadworks".
     */
    override val searchFilter: (Project, String) -> Boolean = { value: Project, search: String -> value.name.contains(search, true) }

    override var searchPlaceholder: String = "Search Projects"

    init {
        // Must run first, because the lateinit fields read below throw if they are accessed before
        // injection sets them.
        DaggerService.appComponent.inject(this)
        title = config.projectsDisplay
        searchPlaceholder = config.projectsSearchDisplay

        val user = accountManager.getUser()
        // With no signed-in user, only a debug line is logged and no query is bound, so the list
        // gets no data from the database.
        if (user == null) {
            Log.d(TAG, "user is null")
        } else {
            // takeUntil ends the stream once instanceDestroyedSubject emits, so database updates
            // stop reaching the list after destruction.
            bindTo(db.getListAsObservable(Project::class.java, ProjectTable.userProjectsQuery(user.id)).takeUntil(instanceDestroyedSubject), unfilteredListData)
        }
    }

    override fun onActivated() {
        super.onActivated()
        syncManager.fetchProjects()
        syncManager.fetchQuestions()
    }
}
