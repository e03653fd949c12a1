/*
 * Shows a searchable list of the forms attached to one project, sorted by name, with the project's
 * external id read from the bundle. After injection, init takes the title and search placeholder
 * from Config and subscribes to the project row. Each non-null project it emits is stored, and
 * when it has form ids those forms are loaded once, sorted case-insensitively and published to
 * unfilteredListData. Both subscriptions end when instanceDestroyedSubject emits. Each activation
 * asks SyncManager to fetch projects, forms and reports.
 */
package com.elrilix.whitelabel.viewmodel

import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.db.FormTable
import com.elrilix.whitelabel.db.ProjectTable
import com.elrilix.whitelabel.extensions.getAsObservable
import com.elrilix.whitelabel.extensions.getListAsObservable
import com.elrilix.whitelabel.model.Form
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import javax.inject.Inject
import rx.lang.kotlin.filterNotNull

class FormListViewModel(bundle: JvmBundle) : SearchableListViewModel<Form>("Forms", bundle) {

    companion object {
        /**
         * Both factories write the same key, so init reads it back with long_ whichever overload
         * the caller used.
         */
        fun create(project: Project): FormListViewModel {
            val bundle = JvmBundle().put(KEY_EXTERNAL_PROJECT_ID, project.id)
            return FormListViewModel(bundle)
        }
        fun create(projectId: Long): FormListViewModel {
            val bundle = JvmBundle().put(KEY_EXTERNAL_PROJECT_ID, projectId)
            return FormListViewModel(bundle)
        }
        const val KEY_EXTERNAL_PROJECT_ID = "FormListViewModel.projectId"
    }

    // region injected variables

    @Inject lateinit var accountManager: AccountManager
    @Inject lateinit var config: Config
    @Inject lateinit var db: StorIOSQLite
    @Inject lateinit var dbMetadata: DbMetadataHelper
    @Inject lateinit var syncManager: SyncManager

    //endregion

    //region initial fetched variables

    lateinit var project: Project

    //endregion

    // region view model data

    override val searchFilter: (data: Form, search: String) -> Boolean = { value, search -> value.name.contains(search, ignoreCase = true) }
    override var searchPlaceholder: String = "Search Forms"

    //endregion

    //region initialization

    init {
        DaggerService.getAppComponent().inject(this)
        title = config.mobileFormsDisplay
        searchPlaceholder = config.mobileFormsSearchDisplay
        // The !! throws when the bundle was not built by create. This outer subscription is not
        // limited by take(1), so each project the query emits starts a fresh form load.
        db.getAsObservable(Project::class.java, ProjectTable.externalIdQuery(bundle.long_(KEY_EXTERNAL_PROJECT_ID)!!))
                .takeUntil(instanceDestroyedSubject)
                .filterNotNull()
                .subscribe {
                    // project is lateinit, so reading it before the first non-null row arrives
                    // throws.
                    project = it
                    // A null mobileFormIds skips the load and leaves unfilteredListData as it was.
                    // For example, names "beta" and "Alpha" come out as "Alpha", "beta" because
                    // the sort compares lowercased names.
                    it.mobileFormIds?.also { ids ->
                        db.getListAsObservable(Form::class.java, FormTable.formsQuery(ids))
                                .take(1)
                                .takeUntil(instanceDestroyedSubject)
                                .map { it.sortedBy { it.name.toLowerCase() } }
                                .subscribe { unfilteredListData.value = it }
                    }
                }
    }

    //endregion

    //region view model functions

    override fun dataToString(data: Form): String = data.name

    //endregion

    //region lifecycle

    override fun onActivated() {
        super.onActivated()
        // Runs on every activation, not only the first, so returning to the screen requests fresh
        // data.
        syncManager.fetchProjects()
        syncManager.fetchFormsAndReports()
    }

    //endregion
}
