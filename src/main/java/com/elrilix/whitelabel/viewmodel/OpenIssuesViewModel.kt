/*
 * Builds the open-issues list from the local database and filters it for display. The first
 * pipeline chains switchMap queries from unresolved issues to their answers, questions,
 * observations, projects and internal users, keeps only valid rows, and writes them to
 * rawListData. The second pipeline combines rawListData with the filter Variables to compute tab
 * counts, filter option lists and the sorted listData. Loads start from onActivated or from a
 * reported change in the open-issue count. The loading flag blocks overlapping loads, and each
 * load closes the previous subscriptions before rebuilding them.
 */
package com.elrilix.whitelabel.viewmodel

import com.elrilix.whitelabel.analytics.Analytics
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.AnswerTable
import com.elrilix.whitelabel.db.InternalUserTable
import com.elrilix.whitelabel.db.IssueTable
import com.elrilix.whitelabel.db.ObservationTable
import com.elrilix.whitelabel.db.ProjectTable
import com.elrilix.whitelabel.db.QuestionTable
import com.elrilix.whitelabel.domain.assign.LinkAssigneeToAnswersUseCase
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.getListAsObservable
import com.elrilix.whitelabel.extensions.getOneListAsObservable
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.AnswerValue
import com.elrilix.whitelabel.model.InternalUser
import com.elrilix.whitelabel.model.Issue
import com.elrilix.whitelabel.model.MinimalProject
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.model.Question
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.CombineTakeFirst
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.Variable
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import rx.Observable
import rx.lang.kotlin.onError
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import javax.inject.Inject

class OpenIssuesViewModel(bundle: JvmBundle) : ViewModel(bundle) {
    /**
     * Selects which of the two row predicates the filter pipeline applies; MY is the default tab.
     */
    enum class Type { MY, ASSIGNED }

    @Inject lateinit var analytics: Analytics
    @Inject lateinit var db: StorIOSQLite
    @Inject lateinit var syncManager: SyncManager
    @Inject lateinit var accountManager: AccountManager
    @Inject lateinit var config: Config

    override var title = "Open Issues"
    /**
     * Set in checkLoadData and cleared in the filter pipeline's doOnSubscribe, so it covers the
     * time from requesting fetches to rebinding listData.
     */
    private var loading = false

    /**
     * Distinct projects of the tab-filtered rows, taken before the project selection is applied.
     */
    val projectsListData = Variable<Set<MinimalProject>?>(null)
    val type = Variable(Type.MY)
    val myOpenIssuesCount = Variable(0)
    val myAssignedIssuesCount = Variable(0)
    val sortByProject = Variable(true)
    val sortByDate = Variable(true)
    /**
     * Output of the first pipeline and input of the second; it holds rows before any user filter.
     */
    val rawListData = Variable(emptyList<IssueRowViewModel>())
    /**
     * Final rows; the two sort subscriptions also write back into it.
     */
    val listData = Variable(emptyList<IssueRowViewModel>())
    val selectedProjectsSet = Variable(emptySet<String>())
    /**
     * A plain set, not observed: a change here only takes effect when one of the merged filter
     * Variables next emits.
     */
    var selectedProjectsIdSet = HashSet<Long>()
    var projectsDataList = Variable(emptyList<String>())
    val projectSearch = Variable("")
    val selectedStatusSet = Variable(emptySet<String>())
    var statusDataList = Variable(emptyList<String>())
    val selectedSeveritySet = Variable(emptySet<String>())
    var severityDataList = Variable(emptyList<String>())

    /**
     * While set, it is passed to fetchObservations and marks one row to open; it is cleared once
     * that row is found.
     */
    var answerIdToOpen: Long? = null
    var showErrorDialog: Boolean = false
    var answerAssignedToMe: Boolean? = null


    init {
        DaggerService.getAppComponent().inject(this)

        title = config.openIssuesDisplay

        answerIdToOpen = bundle.optLong(ANSWER_ID_TO_OPEN)
        showErrorDialog = bundle.booleanOrDefault(ANSWER_SHOW_NOT_FOUND_DIALOG, false)
        answerAssignedToMe = bundle.optBoolean(ANSWER_ASSIGNED_TO_ME)

        // The tab starts on ASSIGNED only when the not-found dialog is requested for an answer
        // assigned to me; otherwise it stays on MY.
        if (showErrorDialog && answerAssignedToMe == true)
            type.value = Type.ASSIGNED

        // Reload on count changes, ignoring them while a load is still running
        accountManager.notificationManager.isOpenIssueCountChanged.asObservable()
                // The value replayed on subscription is no change; the first load is onActivated's.
                .skip(1)
                .takeUntil(instanceDestroyedSubject)
                .subscribeOn(Schedulers.io())
                .onBackpressureDrop()
                .skipWhile { loading }
                .onError { it.printStackTrace() }
                .subscribe {
                    // Only true emissions reload. skipWhile stops checking after the first item
                    // that arrives while not loading, so later overlaps are blocked by the guard
                    // in checkLoadData.
                    if (it)
                        checkLoadData()
                }
    }

    override fun onActivated() {
        super.onActivated()
        // Each activation starts a fresh load because deactivation drops the pipelines.
        checkLoadData()
    }

    override fun onDeactivated() {
        super.onDeactivated()
        // Ends every pipeline registered through addSubscription; the Variables keep their last
        // values.
        closeSubscriptions()
    }

    /**
     * Requests all remote fetches, then rebuilds the local pipelines. It does nothing while a load
     * is in progress.
     */
    private fun checkLoadData() {
        if (!loading) {
            syncManager.fetchProjects()
            syncManager.fetchObservations(answerIdToOpen != null)
            syncManager.fetchAnswers()
            syncManager.fetchAnswerAssigned()
            syncManager.fetchIssues(true)
            syncManager.fetchInternalUsers()
            // Set before the old pipelines are closed, so a count change arriving meanwhile cannot
            // start a second load.
            loading = true
            closeSubscriptions()
            loadData()
        }
    }

    private fun loadData() {
        // A new container is needed because closeSubscriptions ended the previous one.
        compositeSubscription = CompositeSubscription()

        // Each switchMap stage drops the inner query of the previous emission, so only the newest
        // issue list flows through.
        val issuesSub = db.getListAsObservable(Issue::class.java, IssueTable.UNRESOLVED_QUERY)
                .takeUntil(instanceDestroyedSubject)
                .subscribeOn(Schedulers.io())
                .onBackpressureDrop()
                .onError { it.printStackTrace() }
                .switchMap { issues ->
                    db.getListAsObservable(Answer::class.java, AnswerTable.externalIdsQuery(issues.map(Issue::externalAnswerId)))
                            .takeUntil(instanceDestroyedSubject)
                            .filter { issues.isEmpty() || it.isNotEmpty() }
                            .map { answers ->
                                LinkAssigneeToAnswersUseCase(db, answers).run()
                                // The use case is run for its effect; the same answer list is
                                // passed on, and each answer is then paired with the issue whose
                                // externalAnswerId matches its id.
                                answers
                            }
                            .map { answers -> answers.map { answer -> Pair(issues.first { it.externalAnswerId == answer.id }, answer) } }
                }
                .switchMap { issueAnswers ->
                    db.getOneListAsObservable(Question::class.java, QuestionTable.externalIdsQuery(issueAnswers.map { it.second.externalQuestionId }))
                            .takeUntil(instanceDestroyedSubject)
                            .map { questions -> issueAnswers.map { Triple(it.first, it.second, questions.firstOrNull { question -> question.id == it.second.externalQuestionId }) } }
                }
                .switchMap { issueAnswerQuestions ->
                    db.getListAsObservable(Observation::class.java, ObservationTable.externalIdsQuery(
                            issueAnswerQuestions.filter { it.second.externalObservationId != null }
                                    .map { it.second.externalObservationId!! }
                    ))
                            .takeUntil(instanceDestroyedSubject)
                            .map { observations ->
                                issueAnswerQuestions
                                        .mapNotNull { issueAnswerQuestion ->
                                            observations.firstOrNull { it.id == issueAnswerQuestion.second.externalObservationId }.let { observation ->
                                                if (observation != null && observation.deleted == false && issueAnswerQuestion.third != null)
                                                    // A row needs an observation that was found with
                                                    // deleted equal to false and a matching question;
                                                    // otherwise it is dropped.
                                                    IssueRowViewModel(issueAnswerQuestion.first, issueAnswerQuestion.second, issueAnswerQuestion.third!!, observation.project, observation.user?.id)
                                                else null
                                            }
                                        }
                            }
                }
                .switchMap { viewModels ->
                    db.getOneListAsObservable(Project::class.java, ProjectTable.externalIdsQuery(viewModels.map { it.projectId }))
                            .takeUntil(instanceDestroyedSubject)
                            .map { projects ->
                                viewModels.mapNotNull { viewModel ->
                                    projects.forEach { project ->
                                        if (project.id == viewModel.projectId) {
                                            // Copies the stored project's user list onto the row's
                                            // project, which the tab predicates read later.
                                            viewModel.project.userIds = project.userIds
                                        }
                                    }
                                    // Keep only rows whose assignee and originator both belong to an active project
                                    val project = projects.firstOrNull { it.id == viewModel.projectId && it.isActive && !it.isDeleted }
                                    // For example, if the observation author is missing from
                                    // userIds, or the project is inactive or deleted, the row is
                                    // dropped.
                                    if (project != null && project.userIds != null && project.userIds.contains(viewModel.answer.user) && project.userIds.contains(viewModel.observationAuthorId)) viewModel else null
                                }
                            }
                }
                .switchMap { viewModels ->
                    db.getOneListAsObservable(InternalUser::class.java, InternalUserTable.ALL_USERS)
                            .takeUntil(instanceDestroyedSubject)
                            .map { users ->
                                viewModels.mapNotNull { viewModel ->
                                    val answerAssignee = users.firstOrNull { it.id == viewModel.answer.user }
                                    // Lookups go by id over all internal users; either one may be
                                    // absent.
                                    val observationOriginator = users.firstOrNull { it.id == viewModel.observationAuthorId }
                                    // The originator is set before the active check, so it is also
                                    // set on rows that are then dropped.
                                    viewModel.originator = observationOriginator
                                    // A row stays only if both the assignee and the originator
                                    // exist and are active.
                                    if (answerAssignee != null && answerAssignee.isActive && observationOriginator != null && observationOriginator.isActive) viewModel else null
                                }
                            }
                }
                .map {
                    // Answers with the value YES or ISSUE_RESOLVED do not count as open issues.
                    val result = it.filterNot { it.answer.answer == AnswerValue.YES || it.answer.answer == AnswerValue.ISSUE_RESOLVED }

                    // Mark the requested answer to be opened once, then forget it
                    if (answerIdToOpen != null && result.map { it.answer.id }.contains(answerIdToOpen)) {
                        // Only the first matching row is marked. Clearing the id stops later
                        // emissions from marking it again and makes the next fetchObservations
                        // call receive false.
                        result.first { it.answer.id == answerIdToOpen }.needToOpen = true
                        answerIdToOpen = null
                    }
                    result
                }
        // Registered in compositeSubscription, so closeSubscriptions ends this chain too.
        addSubscription(issuesSub.bindTo(rawListData))


        // A change to any of these filter Variables re-runs the whole filter chain on the current
        // raw rows.
        val listSub =
                Observable.merge(selectedProjectsSet.asObservable(),
                        projectSearch.asObservable(),
                        selectedStatusSet.asObservable(),
                        selectedSeveritySet.asObservable(),
                        type.asObservable()
                )
        // The map steps treat the combined value as the row list taken from rawListData.
        // combineLatest emits only after both sources have emitted.
        addSubscription(Observable.combineLatest(rawListData.asObservable(), listSub, CombineTakeFirst())
                .onBackpressureDrop()
                .takeUntil(instanceDestroyedSubject)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .map {
                    // Both counts are taken over all raw rows before the tab filter, so each tab's
                    // count stays correct whichever tab is shown.
                    myOpenIssuesCount.value = it.count { it.answer.isMy(syncManager.accountManager.user?.id, it.answer.user, it.observationAuthorId) && it.project.isAssignedTo(syncManager.accountManager.user?.id) }
                    myAssignedIssuesCount.value = it.count { it.answer.isAssignedMe(syncManager.accountManager.user?.id) && it.project.isAssignedTo(it.observationAuthorId) }
                    // Uses the same predicates as the counts, so the listed rows match the count
                    // of the current tab.
                    when (type.value) {
                        Type.MY -> it.filter { it.answer.isMy(syncManager.accountManager.user?.id, it.answer.user, it.observationAuthorId) && it.project.isAssignedTo(syncManager.accountManager.user?.id) }
                        else -> it.filter { it.answer.isAssignedMe(syncManager.accountManager.user?.id) && it.project.isAssignedTo(it.observationAuthorId) }
                    }
                }
                .doOnNext { projects ->
                    val projectSet = projects.mapTo(hashSetOf()) { it.project }
                    // Options come from before the project filter, so selecting a project does not
                    // hide the other choices.
                    projectsListData.value = projectSet
                    // The search match is case-sensitive, but the sort ignores case; for example,
                    // "beta" and "Alpha" sort as Alpha, beta.
                    projectsDataList.value = ArrayList(projectSet.filter { it.name.contains(projectSearch.value) }.map { it.name })
                            .sortedWith(kotlin.Comparator { s, s2 -> s.toUpperCase().compareTo(s2.toUpperCase()) })
                }
                .map {
                    // An empty id set means no project filter.
                    if (selectedProjectsIdSet.isNotEmpty())
                        it.filter { selectedProjectsIdSet.contains(it.projectId) }
                    else it
                }
                .doOnNext {
                    // Status options are taken after the project filter but before the status
                    // filter; their order follows the hash set.
                    statusDataList.value = it.mapTo(hashSetOf()) { it.answer.answer.title }.toList()
                }
                .map {
                    if (selectedStatusSet.value.isNotEmpty())
                        it.filter { selectedStatusSet.value.contains(it.answer.answer.title) }
                    else
                        it
                }
                .doOnNext {
                    // Severities are sorted by raw value and then shown as titles; for example,
                    // values 3 and 1 give the title of 1 first.
                    severityDataList.value = it.mapTo(hashSetOf()) { it.answer.severity }
                            .sortedWith(kotlin.Comparator { s, s2 -> s.compareTo(s2) })
                            .map { Severity.fromValue(it).title }
                }
                .map {
                    if (selectedSeveritySet.value.isNotEmpty())
                        // The match is by title, the same text offered in severityDataList.
                        it.filter { selectedSeveritySet.value.contains(Severity.fromValue(it.answer.severity).title) }
                    else
                        it
                }
                .map {
                    // A true value orders newest first, a false value oldest first.
                    if (sortByDate.value) it.sortedWith(kotlin.Comparator { s, s2 -> s2.date.compareTo(s.date) })
                    else it.sortedWith(kotlin.Comparator { s, s2 -> s.date.compareTo(s2.date) })
                }
                .doOnSubscribe { loading = false }
                .onError { it.printStackTrace() }
                .bindTo(listData))
        // Re-sorts the current list without re-running the filters. True gives descending names,
        // false ascending. Any later filter emission replaces this order with the date order.
        addSubscription(sortByProject.asObservable()
                .filter { listData.value.isNotEmpty() }
                .onError { it.printStackTrace() }
                .map { if (it) listData.value.sortedWith(kotlin.Comparator { s, s2 -> s2.project.name.compareTo(s.project.name) }) else listData.value.sortedWith(kotlin.Comparator { s, s2 -> s.project.name.compareTo(s2.project.name) }) }
                .bindTo(listData))
        // Applies the date order at once when the toggle changes, without waiting for a filter
        // emission; an empty list is skipped.
        addSubscription(sortByDate.asObservable()
                .filter { listData.value.isNotEmpty() }
                .onError { it.printStackTrace() }
                .map { if (it) listData.value.sortedWith(kotlin.Comparator { s, s2 -> s2.date.compareTo(s.date) }) else listData.value.sortedWith(kotlin.Comparator { s, s2 -> s.date.compareTo(s2.date) }) }
                .bindTo(listData))
    }

    companion object {
        /**
         * Read once in init from the bundle passed to the constructor.
         */
        const val ANSWER_ID_TO_OPEN = "answerIdToOpen"
        const val ANSWER_SHOW_NOT_FOUND_DIALOG = "showAnswerNotFoundDialog"
        const val ANSWER_ASSIGNED_TO_ME = "answerAssignedToMe"

        /**
         * Opens on the MY tab with no answer to open and no dialog.
         */
        fun create(): OpenIssuesViewModel {
            return OpenIssuesViewModel(JvmBundle())
        }

        /**
         * The given id is stored under ANSWER_ID_TO_OPEN for init to read; a matching row gets
         * needToOpen.
         */
        fun create(answerIdToOpen: Long?): OpenIssuesViewModel {
            return OpenIssuesViewModel(JvmBundle()
                    .put(OpenIssuesViewModel.ANSWER_ID_TO_OPEN, answerIdToOpen))
        }

        /**
         * Both flags are stored; init switches to ASSIGNED only when both are true.
         */
        fun create(showAnswerNotFoundDialog: Boolean, answerAssignedToMe: Boolean): OpenIssuesViewModel {
            return OpenIssuesViewModel(JvmBundle()
                    .put(ANSWER_SHOW_NOT_FOUND_DIALOG, showAnswerNotFoundDialog)
                    .put(ANSWER_ASSIGNED_TO_ME, answerAssignedToMe))
        }
    }
}
