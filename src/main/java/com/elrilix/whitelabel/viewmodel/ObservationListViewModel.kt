/*
 * Backs the observation list screen for one project. It loads that project's observations from the
 * database and keeps only those with no user or with the current user. It also takes the
 * observation-type synchronization records from the sync manager's root graph. Both streams feed
 * Variables that combineLatest joins; the joined result sets each observation's synchronised flag
 * and then publishes the list to unfilteredListData. Streams stop when instanceDestroyedSubject
 * emits, and each activation asks the sync manager to fetch observations, answers and observed
 * parties.
 */
package com.elrilix.whitelabel.viewmodel

import android.util.Log
import com.elrilix.whitelabel.analytics.Analytics
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.ObservationTable
import com.elrilix.whitelabel.db.ProjectTable
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.extensions.getListAsObservable
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.CombinePair
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.Variable
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import javax.inject.Inject
import rx.Observable
import rx.schedulers.Schedulers

/**
 * Observation List Screen View Model. Follows MVVM.
 */
class ObservationListViewModel(bundle: JvmBundle)
    : SearchableListViewModel<Observation>("Observations", bundle) {
    companion object {
        const val KEY_PROJECT_ID = "ObservationListViewModel.projectId"
        const val KEY_TAG = "ObservationListVM"

        /**
         * Packs the external project id into a bundle; init reads it back under KEY_PROJECT_ID and
         * throws if it is absent.
         */
        fun create(externalProjectId: Long) =
                ObservationListViewModel(JvmBundle().put(KEY_PROJECT_ID, externalProjectId))
    }

    @Inject
    lateinit var syncManager: SyncManager
    @Inject
    lateinit var db: StorIOSQLite
    @Inject
    lateinit var config: Config
    @Inject
    lateinit var analytics: Analytics

    /**
     * Case-insensitive match on the category name, so "gas" matches a category named "Gas Leak".
     */
    override val searchFilter: (Observation, String) -> Boolean =
            { value, search -> value.category.name.contains(search, ignoreCase = true) }
    override var searchPlaceholder: String = "Search"

    private val observationSynchronizationData = Variable<List<Synchronization>>(mutableListOf())
    private val initialUnfilteredList = Variable<List<Observation>>(mutableListOf())

    /**
     * The project that we can currently view
     */
    val project: Project

    init {
        // Injection has to run first, because config, db and syncManager are read by every
        // following step.
        DaggerService.appComponent.inject(this)

        // set page title and search placeholder from config
        titleVariable.value = config.observationsDisplay
        searchPlaceholder = config.observationsSearchDisplay

        // The blocking lookup is by external id; either !! throws, failing construction, when the
        // bundle lacks the id or no project row matches. It must precede getObservationItems,
        // which reads project.id.
        project = db.getBlocking(Project::class.java, ProjectTable.externalIdQuery(bundle.long_(KEY_PROJECT_ID)!!))!!

        // load observations from the database
        getObservationItems()
        getRootSync()

        initSynchronizationListeners()
    }

    private fun getRootSync() {
        // onBackpressureDrop discards graph updates that arrive faster than they are consumed; the
        // map keeps only OBSERVATION-type records.
        syncManager.syncHelper.rootSyncGraph.onBackpressureDrop()
                .takeUntil(instanceDestroyedSubject)
                .subscribeOn(Schedulers.io())
                .map { it.filter { it.type == SynchronizationType.OBSERVATION } }
                .bindTo(observationSynchronizationData)
    }

    override fun onActivated() {
        super.onActivated()
        syncManager.fetchObservations()
        syncManager.fetchAnswers()
        syncManager.fetchPartyObserved()
    }

    private fun getObservationItems() {
        // When no user is logged in, userId is null, so only observations whose user or user id is
        // null pass the filter.
        val userId = syncManager.accountManager.getUser()?.id
        db.getListAsObservable(Observation::class.java, ObservationTable.observationsQuery(project.id!!))
                .onBackpressureDrop()
                .takeUntil(instanceDestroyedSubject)
                .map {
                    it.filter { it.user == null || it.user?.id == userId }
                }
                .takeUntil(instanceDestroyedSubject)
                .bindTo(initialUnfilteredList)
    }

    private fun initSynchronizationListeners() {
        Observable.combineLatest(
                observationSynchronizationData.asObservable(),
                initialUnfilteredList.asObservable(),
                CombinePair<List<Synchronization>, List<Observation>>())
                .subscribe {
                    // An empty list is never published, so the screen keeps its previous data if
                    // every observation disappears.
                    if (it.second.isNotEmpty()) {
                        Log.d("ToolboxTalkListVM", "not empty initial list data, we should update list")

                        // An unsynchronised observation with no matching record is assumed
                        // synchronised. For example, _id 5 with no record whose localId is 5
                        // becomes true.
                        it.second.filter { !it.synchronised }.forEach { event ->
                            val syncObject = it.first.firstOrNull { it.localId == event._id }
                            event.synchronised = syncObject?.isSynchronized ?: true
                        }

                        // Each record then overrides the flag of the observation it points at.
                        // This can mark an already synchronised observation as not synchronised.
                        it.first.forEach { sync ->
                            val syncObject = it.second.firstOrNull { it._id == sync.localId }
                            syncObject?.let {
                                it.synchronised = sync.isSynchronized
                            }
                        }
                        // Publishes the same observation instances whose flags were changed in
                        // place above.
                        unfilteredListData.value = it.second
                    } else {
                        Log.d("ToolboxTalkListVM", "empty initial list data while init, nothing to do...")
                    }
                }
    }

    /**
     * Uses the same category name that the search filter matches against.
     */
    override fun dataToString(data: Observation): String {
        return data.category.name
    }
}
