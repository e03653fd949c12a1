/*
 * Shows one project's active toolbox topics as a searchable list, sorted by name without regard to
 * case. At construction the view model injects its dependencies and reads the project id from the
 * bundle. It then loads that project synchronously and subscribes to a database query for the
 * project's topic ids. Every result set is written to unfilteredListData until the instance is
 * destroyed. Each activation asks the sync manager to fetch topics and talks.
 */
package com.elrilix.whitelabel.viewmodel

import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.db.ProjectTable
import com.elrilix.whitelabel.db.ToolboxTopicTable
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.extensions.getListAsObservable
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.model.ToolboxTopic
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import javax.inject.Inject

class ToolboxTopicListViewModel(bundle: JvmBundle) : SearchableListViewModel<ToolboxTopic>("Topics", bundle) {
    
    @Inject lateinit var db: StorIOSQLite
    @Inject lateinit var config: Config
    @Inject lateinit var syncManager: SyncManager
    @Inject lateinit var accountManager: AccountManager
    @Inject lateinit var dbMetadata: DbMetadataHelper
    
    val project: Project
    
    override fun dataToString(data: ToolboxTopic): String {
        return data.name
    }
    
    /**
     * Matches a substring while ignoring case, so the search "fire" keeps a topic named "Fire
     * Safety".
     */
    override val searchFilter = { data: ToolboxTopic, search: String -> data.name.contains(search, true) }
    
    // Default placeholder; must be initialized before init replaces it with the configured text
    override var searchPlaceholder = "Search Topics"
    
    init {
        // Must run first, because every lateinit field below is read later in this block.
        DaggerService.appComponent.inject(this)
    
        // Throws if the bundle lacks the key; create supplies it.
        val externalId = bundle.long_(KEY_EXTERNAL_PROJECT_ID)!!
        // Blocks until the query returns, and throws if no project matches.
        project = db.getBlocking(Project::class.java, ProjectTable.externalIdQuery(externalId))!!
        
        // If the project has no topic ids, nothing is subscribed and the list stays unset;
        // takeUntil ends updates once onDestroy emits.
        project.toolboxTopicIds?.let { ids ->
            db.getListAsObservable(ToolboxTopic::class.java, ToolboxTopicTable.activeExternalIdsQuery(ids, ToolboxTopicTable.NAME))
              .takeUntil(instanceDestroyedSubject)
              .map { it.sortedBy { it.name.toLowerCase() } }
              .subscribe{ unfilteredListData.value = it }
        }
    
        // Replaces the placeholder set in the field initializer with configured text.
        title = config.toolboxTalksDisplay
        searchPlaceholder = config.topicSearchDisplay
    }
    
    override fun onActivated() {
        super.onActivated()
        // Runs on every activation, not just the first.
        syncManager.fetchToolboxTopicsAndTalks()
    }
    
    companion object {
        
        /**
         * Shared by create and init, so both must use this constant.
         */
        val KEY_EXTERNAL_PROJECT_ID = "ToolboxTopicListViewModel.projectId"
        
        fun create(project: Project) = ToolboxTopicListViewModel(
          JvmBundle()
            .put(KEY_EXTERNAL_PROJECT_ID, project.id)
        )
    }
}
