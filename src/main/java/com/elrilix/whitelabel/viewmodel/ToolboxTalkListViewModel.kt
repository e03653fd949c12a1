/*
 * Shows a project's toolbox talks, each paired with its topic and searchable by topic name, with a
 * sync flag on each talk. The init block injects dependencies, then reads title and placeholder
 * from config and blocks to load the project. It then binds two streams into Variables. Database
 * topics and talks become pairs in initialUnfilteredList, and toolbox-talk sync records go to
 * toolboxSynchronizationData. A third subscription joins both Variables, sets each talk's
 * synchronised flag and publishes the result to unfilteredListData.
 */
package com.elrilix.whitelabel.viewmodel

import android.util.Log

import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.ProjectTable
import com.elrilix.whitelabel.db.ToolboxTalkTable
import com.elrilix.whitelabel.db.ToolboxTopicTable
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.extensions.getListAsObservable
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.model.ToolboxTalk
import com.elrilix.whitelabel.model.ToolboxTopic
import com.elrilix.whitelabel.synchelper.SyncHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.CombinePair
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.Variable
import com.pushtorefresh.storio.sqlite.StorIOSQLite

import javax.inject.Inject

import rx.Observable
import rx.schedulers.Schedulers

class ToolboxTalkListViewModel(bundle: JvmBundle)
    : SearchableListViewModel<ToolboxTopicTalkPair>("Toolbox Talks", bundle) {


    companion object {
        /**
         * Written by create and read with !! in init, so a bundle without it throws during
         * construction.
         */
        const val KEY_EXTERNAL_PROJECT_ID = "ToolboxTalkListViewModel.projectId"

        fun create(externalProjectId: Long)
                = ToolboxTalkListViewModel(JvmBundle()
                .put(KEY_EXTERNAL_PROJECT_ID, externalProjectId))

        const val KEY_TAG = "ToolboxTalkListVM"
    }

    @Inject
    lateinit var accountManager: AccountManager
    @Inject
    lateinit var config: Config
    @Inject
    lateinit var db: StorIOSQLite
    @Inject
    lateinit var syncHelper: SyncHelper
    @Inject
    lateinit var syncManager: SyncManager


    /**
     * Case-insensitive substring match on the topic name only, so talk fields are never searched.
     */
    override val searchFilter: (ToolboxTopicTalkPair, String) -> Boolean =
            { value, search -> value.topic.name.contains(search, true)}


    override var searchPlaceholder: String = "Search Talks"

    /**
     * Latest TOOLBOX_TALK sync records from getRootSync, matched to talks by localId.
     */
    private val toolboxSynchronizationData: Variable<List<Synchronization>> = Variable(ArrayList())
    /**
     * Topic–talk pairs straight from the database, before sync flags are applied.
     */
    private val initialUnfilteredList: Variable<List<ToolboxTopicTalkPair>> = Variable(ArrayList())

    var project: Project


    init {
        // Injection must come first, because config and db are read in the next lines.
        DaggerService.appComponent.inject(this)

        this.titleVariable.value = config.toolboxTalksDisplay
        this.searchPlaceholder = config.toolboxTalksSearchDisplay

        val projectId = bundle.long_(KEY_EXTERNAL_PROJECT_ID)!!
        // Throws if no project has this external id; project must be set before
        // getInitialToolboxTalks uses it.
        project = db.getBlocking(Project::class.java, ProjectTable.externalIdQuery(projectId))!!

        getInitialToolboxTalks()
        getRootSync()
        initSynchronizationListeners()
    }

    override fun dataToString(data: ToolboxTopicTalkPair): String {
        return data.topic.name
    }

    override fun onActivated() {
        super.onActivated()
        // Requests a fetch of topics and talks on every activation, not only the first.
        syncManager.fetchToolboxTopicsAndTalks()
    }

    private fun initSynchronizationListeners() {
        Observable.combineLatest(
                    toolboxSynchronizationData.asObservable(),
                    initialUnfilteredList.asObservable(),
                    CombinePair())
                .subscribe { pair ->
                    if(pair.second.isNotEmpty()) {
                        Log.d(KEY_TAG, "not empty initial list data, we should update list")

                        //check for all unsynced talks, if they got updated,
                        //if no matching synchronization was provided the talk counts as synced
                        pair.second.filter {!it.talk.synchronised }.forEach {
                            val tmpSynch = it.talk
                            tmpSynch.synchronised = pair.first.find { sync -> sync.localId == it.talk._id }
                                    ?.isSynchronized ?: true
                        }

                        //check for all synchronization data, which were reported
                        //if any id is equal to a local toolbox talk id, add the new data
                        pair.first.forEach {
                            current ->
                            run {
                                pair.second.find { it.talk._id == current.localId }
                                        ?.talk?.synchronised = current.isSynchronized
                            }
                        }

                        // The flags were changed on the talk objects in place, and the same list
                        // instance is published.
                        this.unfilteredListData.value = pair.second
                    } else {
                        // While no pairs have loaded, unfilteredListData is left unchanged.
                        Log.d(KEY_TAG, "empty initial list data while init, nothing to do...")
                    }
                }
    }


    private fun getRootSync() {
        // Backpressure drops graph emissions instead of buffering them, and the stream ends when
        // the instance is destroyed.
        bindTo(syncManager.syncHelper.getRootSyncGraph()
                .onBackpressureDrop()
                .takeUntil(instanceDestroyedSubject)
                .subscribeOn(Schedulers.io())
                .map {
                    it.filter { it.type == SynchronizationType.TOOLBOX_TALK }
                }, toolboxSynchronizationData)
    }


    private fun getInitialToolboxTalks() {
        //load all topics and the talks of this project and merge them

        project.toolboxTopicIds?.let {
            val allToolboxTopics = db.getListAsObservable(ToolboxTopic::class.java, ToolboxTopicTable.ALL_QUERY)
            bindTo(Observable.combineLatest(
                            allToolboxTopics,
                            db.getListAsObservable(ToolboxTalk::class.java, ToolboxTalkTable.projectQuery(project.id!!)),
                            CombinePair())
                            .map { it ->
                                it.second.mapNotNull {
                                    talk ->
                                    it.first.find { talk.externalTopicId == it.id }?.let {
                                        topic -> ToolboxTopicTalkPair(topic, talk)
                                    }
                                }
                            }
                            .takeUntil(instanceDestroyedSubject), initialUnfilteredList)
        }

    }

}
