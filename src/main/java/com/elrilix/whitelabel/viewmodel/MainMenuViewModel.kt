/*
 * Builds the main menu's item list from config flags and keeps a live count of open issues for the
 * current user. On each activation, and whenever the account's open-issue notification reports a
 * change, checkLoadData starts server fetches and rebuilds a chain of local database queries. The
 * chain joins unresolved issues to their answers, questions, observations, projects and internal
 * users, drops rows that fail the checks, and binds the result to rawListData. A second
 * subscription turns rawListData into openIssuesCount. The loading flag and compositeSubscription
 * are shared by these steps: set loading, close the old subscriptions, then build new ones.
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
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.model.Question
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.Variable
import com.elrilix.whitelabel.viewmodel.MainMenuItemViewModel.*
import com.elrilix.whitelabel.viewmodel.update.CheckUpdatesViewModel
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import javax.inject.Inject
import rx.lang.kotlin.onError
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

/**
 * syncManager, instanceDestroyedSubject and the subscription helpers used below are not declared
 * here and are reached through CheckUpdatesViewModel.
 */
class MainMenuViewModel(bundle: JvmBundle) : CheckUpdatesViewModel(bundle) {

    /**
     * The injected fields are filled only by the inject call at the start of init, so nothing may
     * read them before it.
     */
    @Inject
    lateinit var analytics: Analytics

    @Inject
    lateinit var db: StorIOSQLite

    @Inject
    lateinit var accountManager: AccountManager

    @Inject
    lateinit var config: Config

    companion object {
        fun create(): MainMenuViewModel {
            return MainMenuViewModel(JvmBundle())
        }
    }

    override val title: String = "Main Menu"

    /**
     * Stays 0 until rawListData first emits, then holds the sum of the two counts computed at the
     * end of loadData.
     */
    var openIssuesCount: Variable<Int> = Variable(0)

    /**
     * True from the moment checkLoadData starts a reload until the new query chain is subscribed;
     * while true, further reload requests are ignored.
     */
    private var loading = false

    private val rawListData: Variable<List<IssueRowViewModel>> = Variable(emptyList())

    val menuItems: List<MainMenuItemViewModel>

    init {
        // Must run first because config and accountManager are read in the next steps of this
        // init.
        DaggerService.appComponent.inject(this)

        // Keeps the enum's declaration order and drops the items whose config flag is off.
        menuItems = MainMenuItemViewModel.values().toList().filter { isVisible(it) }

        // skipWhile drops notifications only while the first ones arrive with loading true; once
        // one passes, all later ones pass, and checkLoadData's own guard filters them. This
        // subscription is not made through addSubscription and ends only through
        // takeUntil(instanceDestroyedSubject).
        accountManager.notificationManager.isOpenIssueCountChanged
            .asObservable()
            .takeUntil(instanceDestroyedSubject)
            .subscribeOn(Schedulers.io())
            .onBackpressureDrop()
            .skipWhile { loading }
            .onError { }
            .subscribe { changed ->
                if (changed) {
                    checkLoadData()
                }
            }
    }

    /**
     * Every activation asks for a fresh sync and rebuilds the queries, unless a reload is already
     * in progress.
     */
    override fun onActivated() {
        super.onActivated()
        checkLoadData()
    }

    /**
     * Stops the issue pipeline while the screen is inactive, so rawListData and openIssuesCount
     * stop updating until the next activation.
     */
    override fun onDeactivated() {
        super.onDeactivated()
        closeSubscriptions()
    }

    /**
     * The when is exhaustive over the enum and has no else, so a new menu item will not compile
     * until it gets a display string.
     */
    fun title(item: MainMenuItemViewModel) =
        when (item) {
            PROJECTS -> config.projectsDisplay.toUpperCase()
            OPEN_ISSUES -> config.openIssuesDisplay.toUpperCase()
            ANALYTICS -> config.analyticsDisplay.toUpperCase()
            TIMECARD -> config.timecardDisplay.toUpperCase()
            LESSONS_LEARNED -> config.lessonsLearnedDisplay.toUpperCase()
            BATCH_REPORTING -> config.batchReportingDisplay.toUpperCase()
            SUPPORT -> config.supportDisplay.toUpperCase()

        }

    private fun isVisible(item: MainMenuItemViewModel) =
        when (item) {
            ANALYTICS -> config.hasAnalytics
            TIMECARD -> config.hasTimecard
            LESSONS_LEARNED -> config.hasLessons
            else -> true
        }

    /**
     * The fetches are only started here; the local queries are built right after, without waiting
     * for them to finish.
     */
    private fun checkLoadData() {
        if (!loading) {
            syncManager.fetchProjects()
            syncManager.fetchObservations(true)
            syncManager.fetchAnswers()
            syncManager.fetchAnswerAssigned()
            syncManager.fetchIssues(true)
            syncManager.fetchInternalUsers()

            // Order matters: loading is raised before the old subscriptions are closed, and
            // loadData then installs a fresh CompositeSubscription for addSubscription.
            loading = true
            closeSubscriptions()

            loadData()
        }
    }

    private fun loadData() {
        compositeSubscription = CompositeSubscription()
        val unresolvedIssueListObservable =
            db.getListAsObservable(
                Issue::class.java,
                IssueTable.UNRESOLVED_QUERY
            )
                .takeUntil(instanceDestroyedSubject)
                .subscribeOn(Schedulers.io())
                .onBackpressureDrop()

        // Each switchMap drops the previous inner query when a new upstream list arrives, so only
        // the latest list of unresolved issues flows to rawListData.
        val observable =
            unresolvedIssueListObservable
                .onError { }
                //get answers for issues
                .switchMap { _issueList ->
                    val answerExternalIds = _issueList.map { it.externalAnswerId }
                    // The filter holds back empty answer lists unless the issue list is also
                    // empty, so having no open issues still yields an empty result downstream.
                    db.getListAsObservable(
                        Answer::class.java,
                        AnswerTable.externalIdsQuery(answerExternalIds)
                    )
                        .takeUntil(instanceDestroyedSubject)
                        .filter { it.isNotEmpty() || _issueList.isEmpty() }
                        .map { answerList ->
                            LinkAssigneeToAnswersUseCase(
                                db = db,
                                answers = answerList
                            ).run()
                            answerList
                        }
                        .map { answerList ->
                            answerList.map {
                                // Pairs each answer with the issue whose externalAnswerId equals
                                // the answer id; first throws if no issue matches.
                                _issueList.first { issue -> issue.externalAnswerId == it.id } to it
                            }
                        }
                }
                //get questions for answers
                .switchMap { _issueAnswerPairList ->
                    val questionExternalIds =
                        _issueAnswerPairList.map { it.second.externalQuestionId }
                    // The question in each Triple is null when no loaded question has the answer's
                    // externalQuestionId.
                    db.getOneListAsObservable(
                        Question::class.java,
                        QuestionTable.externalIdsQuery(questionExternalIds)
                    )
                        .takeUntil(instanceDestroyedSubject)
                        .map { _questionAnswerList ->
                            _issueAnswerPairList.map { _pair ->
                                Triple(
                                    _pair.first,
                                    _pair.second,
                                    _questionAnswerList.firstOrNull { it.id == _pair.second.externalQuestionId }
                                )
                            }
                        }
                }

                //get observations from answers
                .switchMap { _issueAnswerQuestionTriple ->


                    val observationExternalIds = mutableListOf<Long>()
                    // Answers without an externalObservationId contribute no id, and their rows
                    // are dropped at the next step.
                    observationExternalIds.addAll(_issueAnswerQuestionTriple
                        .filter { it.second.externalObservationId != null }
                        .map { it.second.externalObservationId!! })

                    return@switchMap db.getListAsObservable(
                        Observation::class.java,
                        ObservationTable.externalIdsQuery(observationExternalIds)
                    )
                        .takeUntil(instanceDestroyedSubject)
                        .map { _observationList ->


                            return@map mutableListOf<IssueRowViewModel>().apply {
                                for (triple in _issueAnswerQuestionTriple) {
                                    val observation =
                                        _observationList.firstOrNull { it.id == triple.second.externalObservationId }
                                    // Example: three triples, one whose observation is deleted and
                                    // one with no question, leave one row.
                                    if (observation != null && observation.deleted == false && triple.third != null) {
                                        val issue = triple.first
                                        val answer = triple.second
                                        val question = triple.third!!
                                        val project = observation.project
                                        val observationAuthorId = observation.user?.id
                                        add(
                                            IssueRowViewModel(
                                                issue,
                                                answer,
                                                question,
                                                project,
                                                observationAuthorId
                                            )
                                        )
                                    }
                                }
                            }
                        }
                }
                // Check Active Projects
                .switchMap { issueRowViewModelList ->
                    val projectIds = issueRowViewModelList.map { it.projectId }
                    // Looks up the projects of the rows built so far to check activity and
                    // membership.
                    return@switchMap db.getOneListAsObservable(
                        Project::class.java,
                        ProjectTable.externalIdsQuery(projectIds)
                    )
                        .takeUntil(instanceDestroyedSubject)
                        .map { projectList ->

                            val list =
                                issueRowViewModelList.filter { rowViewModel ->
                                    projectList.forEach { project ->
                                        if (project.id == rowViewModel.projectId)
                                            // Copies userIds from the loaded project onto the
                                            // row's project before filtering, so later
                                            // isAssignedTo checks see the stored member list.
                                            rowViewModel.project.userIds = project.userIds
                                    }
                                    val project =
                                        projectList.firstOrNull { it.id == rowViewModel.projectId && it.isActive && !it.isDeleted }
                                    // Keeps a row only if its project is active and not deleted
                                    // and both the answer's user and the observation author are in
                                    // its userIds; null userIds count as an empty list and reject
                                    // the row.
                                    return@filter project != null && rowViewModel.answer.user in (project.userIds
                                        ?: listOf()) && rowViewModel.observationAuthorId in (project.userIds
                                        ?: listOf())
                                }

                            return@map list
                        }
                }
                // Check active users
                .switchMap { issueRowViewModelList ->
                    return@switchMap db.getOneListAsObservable(
                        InternalUser::class.java,
                        InternalUserTable.ALL_USERS
                    )
                        .takeUntil(instanceDestroyedSubject)
                        .map { userList ->

                            val list =
                                issueRowViewModelList.filter { rowViewModel ->

                                    val answering =
                                        userList.firstOrNull { it.id == rowViewModel.answer.user }

                                    // originator is set on every row, including rows this filter
                                    // then drops.
                                    val observer =
                                        userList.firstOrNull { it.id == rowViewModel.observationAuthorId }
                                    rowViewModel.originator = observer

                                    // Both the answering user and the observer must exist in the
                                    // local user table and be active.
                                    return@filter answering != null && answering.isActive && observer != null && observer.isActive

                                }

                            return@map list
                        }
                }.map { list ->
                    return@map list.filter { it.answer.answer != AnswerValue.YES && it.answer.answer != AnswerValue.ISSUE_RESOLVED }
                }
                .doOnSubscribe {
                    // Clears the guard once the chain is subscribed, so the next notification or
                    // activation can start another reload.
                    loading = false
                }

        // Each emitted list replaces the contents of rawListData.
        addSubscription(
            observable
                .onError { }
                .bindTo(rawListData)
        )

        // The count is the sum of two independent counts, so a row that is both the user's own and
        // assigned to them counts twice. Example: five rows, two of them own issues and one
        // assigned to the user that is also an own issue, give 3.
        addSubscription(
        rawListData.asObservable()
            .onError { }
            .onBackpressureDrop()
            .subscribe {
                // issues that are the current user's plus issues assigned to the current user
                openIssuesCount.value = it.count { rowItem ->
                    rowItem.answer.isMy(
                        syncManager.accountManager.user?.id,
                        rowItem.answer.user,
                        rowItem.observationAuthorId
                    ) && rowItem.project.isAssignedTo(
                        syncManager.accountManager.user?.id
                    )
                } + it.count { rowItem ->
                    rowItem.answer.isAssignedMe(syncManager.accountManager.user?.id) && rowItem.project.isAssignedTo(
                        rowItem.observationAuthorId
                    )
                }
            }
        )

    }
}
