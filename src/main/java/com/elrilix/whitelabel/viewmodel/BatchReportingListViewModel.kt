/*
 * Shows the current user's batch observations as a filterable list, narrowed by search text,
 * chosen projects and a date. The init block injects dependencies, then binds two database
 * queries, one into the inherited unfiltered list and one into projects. Project names are
 * deduplicated and sorted into projectsUnfiltered, then cut down by projectSearch into
 * projectsDataList. A change to the selected projects, the date or the search text pushes a signal
 * on additionalFilterUpdated. Most subscriptions end on instanceDestroyedSubject, but the
 * project-search chain ends on viewDestroyedSubject.
 */
package com.elrilix.whitelabel.viewmodel

import android.content.Context
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.analytics.Analytics
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.ObservationTable
import com.elrilix.whitelabel.db.ProjectTable
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.getListAsObservable
import com.elrilix.whitelabel.extensions.log
import com.elrilix.whitelabel.model.DateOnlyDate
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.CombineNull3
import com.elrilix.whitelabel.util.CombinePair
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.Variable
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import java.util.Calendar
import java.util.Date
import java.util.HashSet
import javax.inject.Inject
import rx.Observable

class BatchReportingListViewModel(bundle: JvmBundle) : FilterableListViewModel<Observation>(bundle) {

    companion object {

        fun create(): BatchReportingListViewModel {
            return BatchReportingListViewModel(JvmBundle())
        }
    }

    override var title = "Batch Reporting"

    @Inject
    lateinit var syncManager : SyncManager

    @Inject lateinit var accountManager: AccountManager
    @Inject lateinit var db: StorIOSQLite
    @Inject lateinit var analytics : Analytics
    @Inject lateinit var context : Context
    @Inject lateinit var config : Config

    val projects = Variable<List<ProjectNameId>>(emptyList())
    var projectsHeaderList = Variable<List<String>>(emptyList())
    val selectedProjectsSet = Variable<Set<String>>(emptySet()) //selectedprojectname
    /**
     * Project ids checked by additionalFilter; this set is kept apart from the names held in
     * selectedProjectsSet.
     */
    val selectedProjectsToObservation = Variable(HashSet<Long>())
    val projectSearch = Variable("")
    /**
     * Distinct, sorted project names before projectSearch is applied.
     */
    private val projectsUnfiltered = Variable<List<String>>(emptyList())
    var projectsDataList = Variable<List<String>>(emptyList())
    val dateValue : Variable<String?> = Variable<String?>(null)
    val projectsAllSelected = Variable(false)


    init {
        // Injection has to run first, because every lateinit field used below is read during this
        // init block.
        DaggerService.getAppComponent().inject(this)

        title = config.batchReportingDisplay

        bindTo(db.getListAsObservable(Observation::class.java, ObservationTable.observationsBatchQuery())
                .distinct()
                .onBackpressureDrop()
                .takeUntil(instanceDestroyedSubject)
                .map { observations ->
                    val userId = syncManager.accountManager.user?.id
                    // Only observations whose user id matches the current user's id are kept. When
                    // there is no user, userId is null, so only observations with no user id pass.
                    observations.filter {
                        it.user?.id == userId
                    }
                },
                unfilteredListData
        )


        // A user must be present when the object is built, since its id is read with !!.
        bindTo(db.getListAsObservable(Project::class.java, ProjectTable.userProjectsQuery(accountManager.user!!.id))
                .distinct()
                .onBackpressureDrop()
                .map { it.map { ProjectNameId(it.name, it.id!!) } }
                .takeUntil(instanceDestroyedSubject), projects)

        projects.asObservable().takeUntil(instanceDestroyedSubject).subscribe {
            // Projects that share a name collapse to the first one, and the names sort ignoring
            // case, so "beta" and "Alpha" become "Alpha", "beta".
            val pro = it.distinctBy { it.name }
            projectsUnfiltered.value = pro.map {it.name}.sortedWith(Comparator { a, b -> a.compareTo(b, true) })
        }

        selectedProjectsSet.asObservable().takeUntil(instanceDestroyedSubject).subscribe {
            log("TEST: $it")
            log("TEST: $projects")
            // The all-selected flag follows the selection size against the visible list. For
            // example, with 3 visible names a selection of 2 clears the flag and a selection of 3
            // sets it. An empty selection never sets it.
            if (projectsAllSelected.value && it.size < projectsDataList.value.size) {
                projectsAllSelected.value = false
            }

            if (!projectsAllSelected.value) {
                if(it.isNotEmpty() && it.size == projectsDataList.value.size) {
                    projectsAllSelected.value = true
                }
            }


        }

        // The header list holds a single localized "all" entry.
        projectsHeaderList.value = listOf(context.getString(R.string.all))

        // The combined value is ignored; the emission itself is the signal to filter again.
        Observable.combineLatest(selectedProjectsSet.asObservable(), dateValue.asObservable(), search.asObservable(), CombineNull3())
                .onBackpressureDrop()
                .takeUntil(instanceDestroyedSubject)
                .subscribe {
            additionalFilterUpdated.onNext(null)
        }
        
        bindTo(Observable.combineLatest(
               projectsUnfiltered.asObservable(),
               projectSearch.asObservable(),
               CombinePair<List<String>, String>())
               .asObservable()
               .takeUntil(viewDestroyedSubject)
               .map {
                   // A case-insensitive substring match; an empty projectSearch keeps every name.
                   it.first.filter { it.contains(projectSearch.value, true) }
               },
                projectsDataList)
    }

    override fun onActivated() {
        super.onActivated()
        // Observations and projects are fetched again each time the model is activated.
        syncManager.fetchObservations()
        syncManager.fetchProjects()
    }

    /**
     * A blank search matches everything. Otherwise the project or category name must contain the
     * text, ignoring case.
     */
    override val searchFilter: (value: Observation, search: String) -> Boolean = { value, search ->
        search.isBlank() || value.project.name.contains(search, true)  ||  value.category.name.contains(search, true)
    }

    /**
     * Both conditions must hold. An empty id set turns off the project check, and a null or blank
     * dateValue turns off the date check. Otherwise the date string is parsed by DateOnlyDate and
     * compared by calendar day.
     */
    override val additionalFilter: (value: Observation) -> Boolean = { value ->
        (selectedProjectsToObservation.value.isEmpty() || selectedProjectsToObservation.value.contains(value.project.id)) &&
        (dateValue.value.isNullOrBlank() || value.createdAt!!.areSameDay(DateOnlyDate.format(dateValue.value)))
    }

    /**
     * Days match on YEAR and DAY_OF_YEAR in the default time zone. So 08:00 and 23:00 on the same
     * date match, while the same day-of-year in another year does not.
     */
    private fun Date.areSameDay(date2 : Date) : Boolean {
        val thisCal = Calendar.getInstance()
        val thisOther = Calendar.getInstance()

        thisCal.time = this
        thisOther.time = date2

        return thisCal.get(Calendar.YEAR) == thisOther.get(Calendar.YEAR) &&
                thisCal.get(Calendar.DAY_OF_YEAR) == thisOther.get(Calendar.DAY_OF_YEAR)
    }
}
