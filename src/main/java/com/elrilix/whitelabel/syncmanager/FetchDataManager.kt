/*
 * Pulls server data into the local database in the background, with one reactive chain per kind of
 * record, and publishes which kinds are running, failed or pending so other code can observe sync
 * state. fetchData is the entry point. On a first run with no stored questions, it bulk-loads
 * bundled JSON categories and questions from the app assets before starting the remote fetches;
 * otherwise it starts them at once. Each fetch method checks needsFetch, marks its class key as in
 * progress, reads the newest local row and pages through the service with a loader object. It
 * finishes in subscribeFetch, which records the success time or the error and frees the key.
 * pagesMap lets a failed fetch resume after its last page.
 */
package com.elrilix.whitelabel.syncmanager

import android.util.Log
import com.elrilix.whitelabel.db.AnswerTable
import com.elrilix.whitelabel.db.CabinetTable
import com.elrilix.whitelabel.db.CategoryTable
import com.elrilix.whitelabel.db.EmployeeTable
import com.elrilix.whitelabel.db.ExAssignee2AnswerTable
import com.elrilix.whitelabel.db.ExternalUserTable
import com.elrilix.whitelabel.db.FileTable
import com.elrilix.whitelabel.db.FormTable
import com.elrilix.whitelabel.db.ImageTable
import com.elrilix.whitelabel.db.InAssignee2AnswerTable
import com.elrilix.whitelabel.db.InternalUserTable
import com.elrilix.whitelabel.db.IssueTable
import com.elrilix.whitelabel.db.LessonTable
import com.elrilix.whitelabel.db.NewsTable
import com.elrilix.whitelabel.db.ObjectMapping
import com.elrilix.whitelabel.db.ObservationTable
import com.elrilix.whitelabel.db.PartyObservedTable
import com.elrilix.whitelabel.db.ProcedureTable
import com.elrilix.whitelabel.db.ProcessFlowTable
import com.elrilix.whitelabel.db.ProjectTable
import com.elrilix.whitelabel.db.QuestionTable
import com.elrilix.whitelabel.db.ReportFieldTable
import com.elrilix.whitelabel.db.ReportTable
import com.elrilix.whitelabel.db.SafetyDataSheetTable
import com.elrilix.whitelabel.db.TimeCardTable
import com.elrilix.whitelabel.db.ToolboxTalkTable
import com.elrilix.whitelabel.db.ToolboxTopicTable
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.extensions.getOneAsObservable
import com.elrilix.whitelabel.extensions.observableFromBlock
import com.elrilix.whitelabel.extensions.putBlocking
import com.elrilix.whitelabel.extensions.putListAsObservable
import com.elrilix.whitelabel.extensions.putListBlocking
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.AnswerAssignedMe
import com.elrilix.whitelabel.model.AppProject
import com.elrilix.whitelabel.model.Cabinet
import com.elrilix.whitelabel.model.CabinetFile
import com.elrilix.whitelabel.model.Category
import com.elrilix.whitelabel.model.ClientAppQuestion
import com.elrilix.whitelabel.model.Employee
import com.elrilix.whitelabel.model.ExAssignee2Answer
import com.elrilix.whitelabel.model.ExternalUser
import com.elrilix.whitelabel.model.Form
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.InAssignee2Answer
import com.elrilix.whitelabel.model.InternalUser
import com.elrilix.whitelabel.model.Issue
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.model.MinimalProject
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.PartyObserved
import com.elrilix.whitelabel.model.Procedure
import com.elrilix.whitelabel.model.ProcessFlow
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.model.Question
import com.elrilix.whitelabel.model.Report
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.model.SafetyDataSheet
import com.elrilix.whitelabel.model.SafetyTopic
import com.elrilix.whitelabel.model.SignatureOwnerType
import com.elrilix.whitelabel.model.TMSettings
import com.elrilix.whitelabel.model.TMTerms
import com.elrilix.whitelabel.model.TimeCard
import com.elrilix.whitelabel.model.TimeCardNote
import com.elrilix.whitelabel.model.TimeCardSettings
import com.elrilix.whitelabel.model.ToolboxTalk
import com.elrilix.whitelabel.model.ToolboxTopic
import com.elrilix.whitelabel.util.TimeCardSettingsSharedPrefHelper
import com.elrilix.whitelabel.util.Variable
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlin.reflect.KClass
import retrofit2.adapter.rxjava.HttpException
import rx.Observable
import rx.Subscription
import rx.lang.kotlin.onError
import rx.schedulers.Schedulers

/**
 * Holds all fetch state for one SyncManager. Every dependency below is read from it once, when
 * this manager is constructed, so a later change to those SyncManager properties is not seen here.
 */
class FetchDataManager (val syncManager: SyncManager) {
    //export fun of the variables in Sync Manager
    val context = syncManager.context
    val db = syncManager.db
    val openHelper = syncManager.openHelper
    val service = syncManager.service
    val gson = syncManager.gson
    val sharedPrefs = syncManager.sharedPrefs
    val accountManager = syncManager.accountManager
    val config = syncManager.config
    var syncHelper = syncManager.syncHelper

    /**
     * Set for the whole asset preload. While it is true, fetchData returns at once, so a second
     * call cannot start another preload or a remote round alongside it.
     */
    private var isFetchingAssets = false
    /**
     * Maps each fetch key to the last page number a loader reported through onPageLoaded.
     * getPageNumber resumes one page after it, onDataLoaded drops the entry on success, and
     * fetchRemote and onLogout empty the map. Example: Issue mapped to 2 makes the next issue
     * fetch start at page 3.
     */
    var pagesMap: MutableMap<KClass<*>, Int>? = mutableMapOf()

    /**
     * Keys of the chains currently running. needsFetch refuses a key found here, which stops a
     * second chain for that key from starting while one runs. It is changed only through the
     * synchronized helpers, which replace the whole set.
     */
    val fetchesInProgress = Variable<Set<KClass<*>>>(setOf())
    /**
     * Keys whose last chain ended in the else branch of subscribeFetch's error handler. A later
     * success for the same key removes it again.
     */
    val fetchesWithErrors = Variable<Set<KClass<*>>>(setOf())
    /**
     * True from the start of the asset preload until the remote fetches have been launched after
     * it. onLogout resets it.
     */
    val fetchesPending = Variable(false)

    companion object {
        const val LOG_TAG = "FetchManager"
    }
    /**
     * Set by the first fetchData call that passes the user and preload checks, and cleared again
     * by onLogout.
     */
    var hasStartedFetches = false
    /**
     * A fixed pool of three worker threads that the fetch chains subscribe on. The newest-row
     * lookups, and whatever stays on the same thread after them, share these three workers instead
     * of the io pool.
     */
    internal val fetchScheduler = Schedulers.from(Executors.newFixedThreadPool(3))

    fun log(message: String) {
    }

    /**
     * Does nothing without a logged-in user or while the preload runs. Remote fetches are not
     * awaited: each fetch method subscribes and returns at once, so this call returns before any
     * data arrives.
     */
    fun fetchData() {
        if (accountManager.hasUser && !isFetchingAssets) {
            log("fetchData")
            hasStartedFetches = true

            // An empty question table is taken as a fresh install, so bundled data is written
            // before the first remote fetch. Later runs go straight to the network.
            if (isInitialFetch()) {
                isFetchingAssets = true
                fetchesPending.value = true
                // The preload runs on the io scheduler. Only on its single emission are the flags
                // cleared and fetchRemote called with initial true. fetchQuestions turns that flag
                // into a null request flag for its page loader.
                fetchFromAssets()
                        .subscribeOn(Schedulers.io())
                        .subscribe {
                            isFetchingAssets = false
                            fetchRemote(true)
                            // This is cleared after fetchRemote returns, and fetchRemote only
                            // starts the chains. Pending therefore ends once the fetches are
                            // launched, not once they finish.
                            fetchesPending.value = false
                        }
            } else {
                fetchRemote()
            }
        }
    }

    private fun isInitialFetch(): Boolean {
        // Counts every question row. A count of zero gives true. A null count fails the == true
        // test and counts as not initial.
        return db.get().numberOfResults().withQuery(QuestionTable.ALL_QUERY).prepare().executeAsBlocking()?.let { it == 0 } == true
    }

    private fun fetchRemote(initial: Boolean = false) {
        log("fetchRemote")
        // Clear pages map if exists.
        if (pagesMap == null) {
            pagesMap = mutableMapOf()
        }
        pagesMap?.let {
            it.safeClear()
        }

        // The call order only sets the order of subscription. The chains then run concurrently,
        // and none of these calls waits for another.
        fetchProjects()
        fetchNews()
        fetchFormsAndReports()
        fetchProcedures()
        fetchProcessFlows()

        fetchSafetyDataSheets()
        fetchObservations()
        fetchAnswers()
        fetchPartyObserved()
        fetchAnswerAssigned()
        fetchIssues()

        //file cabinet
        fetchCategories()
        fetchCabinets()
        fetchFiles()

        // initial is passed only here, so the question fetch is the only one that behaves
        // differently right after the asset preload.
        fetchQuestions(initial)
        fetchEmployees()
        fetchLessons()
        fetchToolboxTopicsAndTalks()
        fetchInternalUsers()
    }

    private fun fetchFromAssets(): Observable<Unit> {
        // Runs the whole preload inside one transaction on the raw writable database. The inserts
        // are committed together when endTransaction is reached after setTransactionSuccessful.
        return observableFromBlock { emitter ->
            val assetManager = context.assets
            openHelper.writableDatabase.let {
                it.beginTransaction()
                //add categories from assets
                var dirPath = "preload_data" + "/categories"
                // Every file in the directory is parsed as a JSON array of Category. Each element
                // becomes one row, mapped to column values by the put resolver that ObjectMapping
                // defines for categories.
                val categoryFiles: Array<String>? = assetManager.list(dirPath)
                for (filename in categoryFiles!!) {
                    // use closes each asset stream after it is parsed, including when parsing
                    // throws.
                    assetManager.open(dirPath + "/" + filename).use { inputStream ->
                        val categories: List<Category> = gson.fromJson(BufferedReader(InputStreamReader(inputStream)), object : TypeToken<List<Category>>() {}.type)
                        categories.forEach { category ->
                            it.insert(CategoryTable.TABLE_NAME, null, ObjectMapping.CATEGORY.putResolver.mapToContentValues(category, null))
                        }
                    }
                }

                // add questions from assets
                dirPath = "preload_data" + "/questions"
                val questionsFile: Array<String>? = assetManager.list(dirPath)
                for (filename in questionsFile!!) {
                    assetManager.open(dirPath + "/" + filename).use { inputStream ->
                        val questions: List<Question> = gson.fromJson(BufferedReader(InputStreamReader(inputStream)), object : TypeToken<List<Question>>() {}.type)
                        questions.forEach { question ->
                            it.insert(QuestionTable.TABLE_NAME, null, ObjectMapping.QUESTION.putResolver.mapToContentValues(question, null))
                        }
                    }
                }

                it.setTransactionSuccessful()
                it.endTransaction()
            }
            // Emits exactly one item and then completes. fetchData's subscriber reacts only to
            // this single item.
            emitter.onNext(Unit)
            emitter.onCompleted()
        }
    }

    @Synchronized
    private fun setFetching(key: KClass<*>) {
        fetchesInProgress.value += key
    }

    @Synchronized
    private fun removeFetching(key: KClass<*>) {
        // -= builds a set without the key. Removing a key that is absent leaves an equal set.
        fetchesInProgress.value -= key
    }

    @Synchronized
    private fun setFetchError(key: KClass<*>, error: Throwable) {
        if (error !is HttpException) {
            val writer = StringWriter()
            PrintWriter(writer).use {
                error.printStackTrace(it)
            }
        }
        fetchesWithErrors.value += key
    }

    @Synchronized
    private fun removeFetchError(key: KClass<*>) {
        fetchesWithErrors.value -= key
    }

    /**
     * One preference key per fetch key, for example lastFetched_Project for Project::class.
     */
    private fun lastFetchedKey(key: KClass<*>) = "lastFetched_${key.simpleName}"

    /**
     * A fetch runs only if three things hold: force is set or the last success is older than
     * SyncManager.MIN_FETCH_INTERVAL, the key is not in progress, and the device is connected.
     * With no stored time, the default 0 passes the interval test. Example: a success stored at
     * time T passes again once the current time exceeds T plus the interval.
     */
    private fun needsFetch(key: KClass<*>, force: Boolean = false): Boolean {
        log("needsFetch: fetchesInProgress: ${fetchesInProgress.value.contains(key)} connected: ${syncManager.connected.value} interval: ${sharedPrefs.getLong(lastFetchedKey(key), 0) < System.currentTimeMillis() - SyncManager.MIN_FETCH_INTERVAL}")
        return (force || sharedPrefs.getLong(lastFetchedKey(key), 0) < System.currentTimeMillis() - SyncManager.MIN_FETCH_INTERVAL) &&
                !fetchesInProgress.value.contains(key) &&
                syncManager.connected.value
    }

    private fun logSuccessfulFetch(key: KClass<*>) {
        // Stores the current time for needsFetch. apply updates the in-memory preferences at once
        // and writes them to disk asynchronously.
        sharedPrefs.edit().putLong(lastFetchedKey(key), System.currentTimeMillis()).apply()
    }

    /**
     * Typical shape of a fetch method. A config flag and needsFetch gate it, the newest stored
     * topic is handed to the page loader, and paging starts at the resume page for the key.
     */
    fun fetchNews() {
        val key = SafetyTopic::class

        if (config.hasNews && needsFetch(key)) {
            setFetching(key)

            log("fetchNews")
            // The lookup runs on fetchScheduler because of subscribeOn. Its result becomes the
            // loader's newest argument for every page of this run.
            db.getOneAsObservable(key.java, NewsTable.NEWEST_QUERY)
                    .subscribeOn(fetchScheduler)
                    .flatMap { topic ->
                        service.getAllPages(key.getPageNumber()) {
                            newsPage(it, topic, key)
                        }
                    }
                    .subscribeFetch(key)
        }
    }

    fun fetchProcedures() {
        val key = Procedure::class

        if (config.hasProcedures && needsFetch(key)) {
            setFetching(key)

            log("fetchProcedures")
            db.getOneAsObservable(key.java, ProcedureTable.NEWEST_QUERY)
                    .subscribeOn(fetchScheduler)
                    .flatMap { procedure ->
                        service.getAllPages(key.getPageNumber()) {
                            procedurePage(it, procedure, key)
                        }
                    }
                    .subscribeFetch(key)
        }
    }

    fun fetchProcessFlows() {
        val key = ProcessFlow::class

        if (config.hasProcessFlows && needsFetch(key)) {
            setFetching(key)

            log("fetchProcessFlows")
            db.getOneAsObservable(key.java, ProcessFlowTable.NEWEST_QUERY)
                    .subscribeOn(fetchScheduler)
                    .flatMap { flow ->
                        service.getAllPages(key.getPageNumber()) {
                            processFlowPage(it, flow, key)
                        }
                    }
                    .subscribeFetch(key)
        }
    }

    /***
     * SafetyDataSheet.
     */
    fun fetchSafetyDataSheets() {
        val key = SafetyDataSheet::class

        // Gated by its own config flag. Apart from the key, table and loader, this has the same
        // shape as fetchNews.
        if (config.hasSafetyDataSheets && needsFetch(key)) {
            setFetching(key)

            log("fetchSafetyDataSheets")
            db.getOneAsObservable(key.java, SafetyDataSheetTable.NEWEST_QUERY)
                    .subscribeOn(fetchScheduler)
                    .flatMap { sheet ->
                        service.getAllPages(key.getPageNumber()) {
                            safetyDataSheetPage(it, sheet, key)
                        }
                    }
                    .subscribeFetch(key)
        }
    }

    /***
     * Project.
     */
    fun fetchProjects(force: Boolean = false) {
        // No config flag here: projects are fetched whenever needsFetch allows. force is handed to
        // the page loader only, and needsFetch is called without it.
        val key = Project::class

        if (!needsFetch(key)) {
            return
        }

        setFetching(key)
        log("fetchProjects")

        db.getOneAsObservable(key.java, ProjectTable.NEWEST_QUERY)
                .subscribeOn(fetchScheduler)
                .flatMap { project ->
                    val page = key.getPageNumber()
                    // First stage: minimal project pages, starting from the resume page for
                    // Project.
                    service.getAllPages(page) {
                        projectPage(it, force, project, key)
                    }.flatMap {
                        // Each item from the first stage is replaced by the same newest local
                        // project. The detail stage below is therefore started once per item the
                        // first stage emits.
                        Observable.just(project)
                    }
                }
                .flatMap { project ->
                    service.getAllPages {
                        projectDetailPage(it, project)
                    }
                }
                .subscribeFetch(key)
    }

    /***
     * Category.
     */
    fun fetchCategories() {
        val key = Category::class

        // Categories are gated by the observations flag, not by a flag of their own.
        if (config.hasObservations && needsFetch(key)) {
            setFetching(key)

            log("fetchCategories")
            db.getOneAsObservable(key.java, CategoryTable.NEWEST_QUERY)
                    .subscribeOn(fetchScheduler)
                    .flatMap { category ->
                        service.getAllPages(key.getPageNumber()) {
                            categoryPage(it, category, key)
                        }
                    }
                    .flatMap {
                        // Custom categories are fetched until their stage has emitted one item.
                        // After that the preference flag stays set across later fetches, and this
                        // stage emits a single Unit instead, so subscribeFetch still receives an
                        // item.
                        if (!sharedPrefs.getBoolean("hasFetchedCustomCategories", false)) {
                            service.getAllPages(::customCategoriesPage).doOnNext {
                                sharedPrefs.edit().putBoolean("hasFetchedCustomCategories", true).apply()
                            }
                        } else {
                            Observable.just(Unit)
                        }
                    }
                    .subscribeFetch(key)
        }
    }

    /***
     * Cabinet
     */
    fun fetchCabinets() {
        val key = Cabinet::class
        // Cabinets and files are both gated by hasFileCabinet, but under separate keys, so one can
        // succeed while the other is marked as failed.
        if (config.hasFileCabinet && needsFetch(key)) {
            setFetching(key)

            log("fetchCabinets")
            db.getOneAsObservable(key.java, CabinetTable.NEWEST_QUERY)
                    .subscribeOn(fetchScheduler)
                    .flatMap { cabinet ->
                        service.getAllPages(key.getPageNumber()) {
                            cabinetPage(it, cabinet, key)
                        }
                    }
                    .subscribeFetch(key)
        }
    }

    /***
     * Files
     */
    fun fetchFiles() {
        val key = CabinetFile::class
        if (config.hasFileCabinet && needsFetch(key)) {
            setFetching(key)

            log("fetchFiles")
            db.getOneAsObservable(key.java, FileTable.NEWEST_QUERY)
                    .subscribeOn(fetchScheduler)
                    .flatMap { file ->
                        service.getAllPages(key.getPageNumber()) {
                            filePage(it, file, key)
                        }
                    }
                    .subscribeFetch(key)
        }
    }

    fun fetchQuestions(initial: Boolean = false) {
        // Null on the fetch right after the asset preload and true otherwise. It is handed to the
        // question page loader as its my argument.
        val makeRequest: Boolean? = if (initial) null else true
        val key = Question::class
        if (config.hasObservations && needsFetch(key)) {
            setFetching(key)
            log("fetchQuestions")

            // These lists are given to the page loaders and written in bulk by the doOnNext below,
            // which runs only after both the official stage and the client stage.
            val allOfficialQuestions = mutableListOf<Question>()
            val allClientQuestions = mutableListOf<ClientAppQuestion>()
            db.getOneAsObservable(key.java, QuestionTable.NEWEST_QUERY)
                    .subscribeOn(fetchScheduler)
                    .flatMap { question ->
                        service.getAllPages(key.getPageNumber()) {
                            questionPage(it, question, makeRequest, key, allOfficialQuestions)
                        }
                    }
                    .flatMap {
                        // Client app questions are requested since the time stored under this key.
                        // With nothing stored, the default 0 gives Date(0), the start of epoch
                        // time.
                        val keyClientAppQuestionNewest = "SyncManager_ClientAppQuestionNewest"
                        var d = Date(sharedPrefs.getLong(keyClientAppQuestionNewest, 0))
                        service.getAllPages {
                            clientAppQuestionPage(it, d, initial, allClientQuestions, keyClientAppQuestionNewest)
                        }
                    }
                    .doOnNext {
                    // Each list is written in one blocking call, and an empty list is skipped.
                    if (allOfficialQuestions.isNotEmpty()) dbWriteList(allOfficialQuestions)
                    if (allClientQuestions.isNotEmpty()) dbWriteList(allClientQuestions)
                }
                    .flatMap {
                        log("TODO fetch Global questions")
                        // Global questions are requested since a stored millisecond time. When
                        // none is stored, the time is seeded from the newest local question's
                        // updatedAt and saved, so later runs read the stored value instead.
                        val keyGlobalQuestionNewest = "SyncManager_GlobalQuestionNewest"
                        var d = sharedPrefs.getLong(keyGlobalQuestionNewest, 0)
                        if (d == 0L) {
                            val q: Question? = db.getBlocking(key.java, QuestionTable.NEWEST_QUERY)
                            d = q?.updatedAt!!.time
                            sharedPrefs.edit().putLong(keyGlobalQuestionNewest, d).apply()
                        }
                        var since = Date(d)
                        // A fresh since is read from preferences each time this stage runs.
                        service.getAllPages {
                            globalQuestionPage(it, since, keyGlobalQuestionNewest)
                        }
                    }
                    .subscribeFetch(key)
        }
    }

    fun fetchEmployees() {
        val key = Employee::class
        // Employees, internal users, lessons and party observed have no config flag. needsFetch is
        // their only gate.
        if (!needsFetch(key)) {
            return
        }

        setFetching(key)
        log("fetchEmployees")
        db.getOneAsObservable(key.java, EmployeeTable.NEWEST_QUERY)
                .subscribeOn(fetchScheduler)
                .flatMap { employee ->
                    service.getAllPages(key.getPageNumber()) {
                        employeePage(it, employee, key)
                    }
                }
                .subscribeFetch(key)
    }

    fun fetchInternalUsers() {
        val key = InternalUser::class
        if (!needsFetch(key)) {
            return
        }

        setFetching(key)
        log("fetchInternalUsers")
        db.getOneAsObservable(key.java, InternalUserTable.NEWEST_QUERY)
                .subscribeOn(fetchScheduler)
                .flatMap { user ->
                    service.getAllPages(key.getPageNumber()) {
                        internalUserPage(it, user, key)
                    }
                }
                .subscribeFetch(key)
    }

    fun fetchLessons() {
        val key = Lesson::class
        if (!needsFetch(key)) {
            return
        }

        setFetching(key)
        log("fetchLessons")
        db.getOneAsObservable(key.java, LessonTable.NEWEST_QUERY)
                .subscribeOn(fetchScheduler)
                .flatMap { lesson ->
                    service.getAllPages(key.getPageNumber()) {
                        lessonPage(it, lesson, key)
                    }
                }
                .subscribeFetch(key)
    }

    fun fetchObservations(force: Boolean = false) {
        val key = Observation::class
        // force bypasses only the interval part of needsFetch. A fetch already in progress or a
        // missing connection still blocks it.
        if (config.hasObservations && needsFetch(key, force)) {
            setFetching(key)
            log("fetchObservations")

            db.getOneAsObservable(key.java, ObservationTable.NEWEST_QUERY)
                    .subscribeOn(fetchScheduler)
                    .flatMap { observation ->
                        service.getAllPages(key.getPageNumber()) {
                            observationPage(it, observation, key)
                        }
                    }
                    .subscribeFetch(key)
        }
    }

    fun fetchAnswers() {
        val key = Answer::class

        if (config.hasObservations && needsFetch(key)) {
            setFetching(key)
            log("fetchAnswers")

            val latestAnswerKey = "latest_answer"
            // -1 is the default when nothing is stored under latest_answer.
            // externalIdOptionalQuery builds the lookup of the local answer from that value, and
            // the loader receives the preference key name too.
            val sharedPref = sharedPrefs.getLong(latestAnswerKey, -1)

            db.getOneAsObservable(key.java, AnswerTable.externalIdOptionalQuery(sharedPref))
                    .subscribeOn(fetchScheduler)
                    .flatMap { answer ->
                        service.getAllPages(key.getPageNumber()) {
                            answerPage(it, answer, key, latestAnswerKey)
                        }
                    }
                    .subscribeFetch(key)
        }
    }

    fun fetchPartyObserved() {
        val key = PartyObserved::class

        if (!needsFetch(key)) {
            return
        }

        setFetching(key)
        log("fetchPartyObserved")

        db.getOneAsObservable(key.java, PartyObservedTable.NEWEST_QUERY)
                .subscribeOn(fetchScheduler)
                .flatMap { observed ->
                    service.getAllPages(key.getPageNumber()) {
                        partyObservedPage(it, observed, key)
                    }
                }
                .subscribeFetch(key)
    }

    fun fetchAnswerAssigned() {
        // Tracked under AnswerAssignedMe, so its progress and errors are kept apart from
        // fetchAnswers. It still reads an Answer row, using its own preference key,
        // latest_assigned_answer.
        val key = AnswerAssignedMe::class

        if (!needsFetch(key)) {
            return
        }

        setFetching(key)
        log("fetchAnswerAssigned")

        val latestAssignedAnswerKey = "latest_assigned_answer"
        val sharedPref = sharedPrefs.getLong(latestAssignedAnswerKey, -1)

        db.getOneAsObservable(Answer::class.java, AnswerTable.externalIdOptionalQuery(sharedPref))
                .subscribeOn(fetchScheduler)
                .flatMap { answer ->
                    service.getAllPages(key.getPageNumber()) {
                        answerAssignedPage(it, answer, key, latestAssignedAnswerKey)
                    }
                }
                .subscribeFetch(key)
    }

    /**
     * Reports, forms and report fields share the Report key for the interval check and for the
     * bookkeeping in subscribeFetch. The first item any of the three chains emits therefore
     * records success for the whole group.
     */
    fun fetchFormsAndReports() {
        val key = Report::class

        if (!needsFetch(key)) {
            return
        }

        log("fetchFormsAndReports")

        val observables = mutableListOf<Observable<Unit>>()

        //report first
        observables.add(
                db.getOneAsObservable(Report::class.java, ReportTable.NEWEST_QUERY)
                        .subscribeOn(fetchScheduler)
                        .flatMap { report ->
                            service.getAllPages(1) {
                                reportPage(it, report, key)
                            }
                        })

        //form next
        observables.add(
                db.getOneAsObservable(Form::class.java, FormTable.NEWEST_QUERY)
                        .subscribeOn(fetchScheduler)

                        .flatMap { form ->
                            // From page 1, as its siblings: the group's one page entry may be the reports' page.
                            service.getAllPages(1) {
                                formPage(it, form, key)
                            }
                        })

        //report fields
        observables.add(
                db.getOneAsObservable(ReportField::class.java, ReportFieldTable.NEWEST_QUERY)
                        .subscribeOn(fetchScheduler)

                        .flatMap { field ->
                            service.getAllPages(1) {
                                reportFieldPage(it, field, key)
                            }
                        })

        // Each chain is subscribed on its own. They run concurrently, and none waits for the
        // others.
        for (ob in observables) {
            ob.subscribeFetch(key)
        }
    }

    fun fetchToolboxTopicsAndTalks() {
        val key = ToolboxTalk::class

        if (!needsFetch(key)) {
            return
        }

        log("fetchToolboxTopicsAndTalks")
        // Toolbox topics come first; talks follow, paged from 1. Progress, success and errors for
        // both are recorded under the ToolboxTalk key.
        db.getOneAsObservable(ToolboxTopic::class.java, ToolboxTopicTable.NEWEST_QUERY)
                .subscribeOn(fetchScheduler)
                .flatMap { topic ->
                    service.getAllPages(key.getPageNumber()) {
                        toolboxTopicPage(it, topic, key)
                    }
                }
                .flatMap {
                    // The newest stored talk is looked up here, once per item from the topic
                    // stage, not at the start of the chain.
                    db.getOneAsObservable(ToolboxTalk::class.java, ToolboxTalkTable.NEWEST_QUERY)
                }
                .flatMap { talk ->
                    service.getAllPages(1) {
                        toolboxTalkPage(it, talk, key)
                    }
                }
                .subscribeFetch(key)
    }

    fun fetchIssues(force: Boolean = false) {
        val key = Issue::class

        // force skips only the interval check, as in fetchObservations.
        if (!needsFetch(key, force)) {
            return
        }

        setFetching(key)
        log("fetchIssues")

        db.getOneAsObservable(key.java, IssueTable.NEWEST_QUERY)
                .subscribeOn(fetchScheduler)
                .flatMap { issue ->
                    service.getAllPages(key.getPageNumber()) {
                        issuePage(it, issue, key)
                    }
                }
                .subscribeFetch(key)
    }

    fun fetchTimeCards() {
        val key = TimeCard::class

        if (!needsFetch(key)) {
            return
        }

        setFetching(key)
        log("fetchTimeCards")

        db.getOneAsObservable(key.java, TimeCardTable.NEWEST_QUERY)
                .subscribeOn(fetchScheduler)
                .flatMap { card ->
                    service.getAllPages(key.getPageNumber()) {
                        timeCardPage(it, card, key)
                    }
                }
                .subscribeFetch(key)
    }

    /**
     * Always runs, without needsFetch or a config flag. The first settings result supplies the
     * text hint and the meal duration stored in preferences.
     */
    fun fetchTimeCardSettings() {
        val key = TimeCardSettings::class

        setFetching(key)
        log("fetchTimeCardSettings")

        service.getTimeCardsSetting()
                .map {
                    it.results[0].let { settings ->
                        TimeCardSettingsSharedPrefHelper.setTextHint(settings.text, sharedPrefs)
                        TimeCardSettingsSharedPrefHelper.setMealDuration(settings.mealDuration, sharedPrefs)
                    }
                }
                .subscribeFetch(key)
    }

    fun fetchTimeCardNoteList() {
        val key = TimeCardNote::class

        setFetching(key)
        log("fetchTimeCardNoteList")

        // A set, so a note repeated across pages is stored once. Null notes are dropped below.
        val notes = mutableSetOf<String>()
        service.getAllPages(key.getPageNumber()) { page ->
            service.getTimeCardNoteList(page)
                    .map {
                        // Each page is recorded as it arrives, so a failed run resumes after the
                        // last page seen. Success removes the record.
                        onPageLoaded(key, page)
                        it?.results?.forEach {
                            it.note?.let {
                                notes.add(it)
                            }
                        }
                        it
                    }
        }
                .doOnCompleted {
                    // Written only on completion, so the stored prompts are replaced with the
                    // notes from all pages at once. A run that fails never reaches this and leaves
                    // the earlier list in place.
                    TimeCardSettingsSharedPrefHelper.setNotePromptList(notes, sharedPrefs)
                }
                .subscribeFetch(key)
    }

    fun fetchTMSettings() {
        val key = TMSettings::class

        setFetching(key)
        log("fetchTMSettings")

        service.getTMSetting()
                .map {
                    // An empty results list stores nothing, and the chain still emits to
                    // subscribeFetch as a success.
                    if (it.results.size > 0) {
                        it.results[0].let {
                            TimeCardSettingsSharedPrefHelper.setMarkup(it.markup, sharedPrefs)
                        }
                    }
                }
                .subscribeFetch(key)
    }

    fun fetchTMTerms() {
        val key = TMTerms::class

        setFetching(key)
        log("fetchTMTerms")

        service.getTMTerms()
                .map {
                    // Replaces the stored terms with the non-null texts from this one response. An
                    // empty response stores an empty set.
                    val terms = mutableSetOf<String>()
                    it.results.forEach {
                        it.text?.let {
                            terms.add(it)
                        }
                    }
                    TimeCardSettingsSharedPrefHelper.setTerms(terms, sharedPrefs)
                }
                .subscribeFetch(key)
    }

    /**
     * Resume page: one after the last page recorded for this key, or 1 when none is recorded.
     * Example: Lesson mapped to 4 gives 5.
     */
    private fun KClass<*>.getPageNumber() = if (pagesMap?.containsKey(this) == true) pagesMap!![this] as Int + 1 else 1

    private fun filterLocalReportFields(list: PagedList<ReportField>): List<ReportField> {
        // External ids are taken from the page with nulls dropped. Only rows already stored under
        // those ids are returned.
        return db.getListBlocking(ReportField::class.java, ReportFieldTable.externalIdsQuery(list.results.mapNotNull { it.id }))
    }

    // region single entity syncs.
    internal fun setImageFilenameIfExist(image: Image?) {
        // Copies the filename of a stored image with the same external id onto the incoming image,
        // so writing it keeps the local file name. Images with no id, or with no stored match, are
        // left unchanged.
        image?.id?.let {
            getImageByExId(it)?.let { image.filename = it.filename }
        }
    }

    private fun getAnswerFromDB(answerId: Long): Answer? {
        return db.getBlocking(Answer::class.java, AnswerTable.externalIdQuery(answerId))
    }

    /**
     * Fetches one answer, stores it, and re-reads it by external id to learn the local _id its
     * children must point to. Returns null if the service gives nothing or the re-read finds no
     * row. Otherwise it returns the fetched object, not the re-read row.
     */
    suspend fun getAnswer(answerId: Long): Answer? {
        val answer = service.getAnswerAsync(answerId) ?: return null
        db.putBlocking(answer)
        val answerFromDB = getAnswerFromDB(answerId) ?: return null

        // Notes and corrective actions get both the local and the external answer id.
        answer.notes.forEach {
            it.answerId = answerFromDB._id
            it.externalAnswerId = answerFromDB.id
        }
        answer.correctiveActions.forEach {
            it.answerId = answerFromDB._id
            it.externalAnswerId = answerFromDB.id
        }
        // Photos keep any filename already known locally, and their owner is set to the answer's
        // local _id.
        answer.photos.forEach {
            setImageFilenameIfExist(it)
            it.ownerType = ImageOwnerType.ANSWER
            it.ownerId = answerFromDB._id
        }

        // Stored internal assignee links for this answer are matched by answer id and user. A
        // match lends its _id so the incoming link is tied to that stored row.
        val internalDBRelations = db.getListBlocking(InAssignee2Answer::class.java, InAssignee2AnswerTable.answerQuery(null, answerId))
        answer.internalAssignes.forEach { assignee ->
            val existingInternalRelation = internalDBRelations
                        .firstOrNull { it.answerId == answerFromDB.id && it.user == assignee.user }
            if (existingInternalRelation != null) assignee._id = existingInternalRelation._id

            assignee.answerId = answerFromDB.id
            assignee.localAnswerId = answerFromDB._id
        }

        val externalDBRelations = db.getListBlocking(ExAssignee2Answer::class.java, ExAssignee2AnswerTable.answerQuery(null, answerId))
        val externalUsers = db.getListBlocking(ExternalUser::class.java, ExternalUserTable.ALL_QUERY)
        val filteredExternalContacts = mutableListOf<ExternalUser>()
        answer.externalAssignes.forEach { assignee ->
            val existingRelation = externalDBRelations.firstOrNull { it.answerId == answerFromDB.id && it.userId == assignee.externalContact?.id }
            if (existingRelation != null) assignee._id = existingRelation._id

            assignee.answerId = answerFromDB.id
            assignee.localAnswerId = answerFromDB._id

            val externalContact = assignee.externalContact
            // userId is taken from the embedded contact, so an assignee without a contact gets a
            // null userId.
            assignee.userId = externalContact?.id

            val filteredExternalContact = assignee.externalContact
            // Each contact is handled once per answer, by equality with those already collected.
            // It takes the _id of a stored external user with the same id or the same email.
            if (filteredExternalContact != null && !filteredExternalContacts.contains(filteredExternalContact)) {
                val contact = externalUsers.firstOrNull { it.id == filteredExternalContact.id || it.email == filteredExternalContact.email }
                if (contact != null) filteredExternalContact._id = contact._id
                filteredExternalContacts.add(filteredExternalContact)
            }
        }

        // Children are written only after every link field above has been set. Contacts are
        // written only when there are any.
        db.putListBlocking(answer.notes)
        db.putListBlocking(answer.correctiveActions)
        db.putListBlocking(answer.photos)
        db.putListBlocking(answer.internalAssignes)
        db.putListBlocking(answer.externalAssignes)
        if (filteredExternalContacts.isNotEmpty()) {
            db.putListBlocking(filteredExternalContacts)
        }
        return answer
    }

    private fun getIssueFromDb(answerId:Long) : Issue? {
       return db.getBlocking(Issue::class.java, IssueTable.answerQuery(answerId))
    }

    suspend fun getIssue(answerId:Long) : Issue? {
        // Requests page 1 of issues updated since the newest stored issue, with a null time when
        // no issue is stored. Any results are written before the lookup by answer id below, so the
        // returned issue comes from the database, and a missing one gives null.
        val newest:Issue? = db.getBlocking(Issue::class.java, IssueTable.NEWEST_QUERY)
        newest?.updatedAt.let {
            val res = service.getIssuesAsync(page = 1, updatedAt = it)
            if (res.results.any()) {
                dbWriteList(res.results)
            }
        }
        return getIssueFromDb(answerId)
    }

    suspend fun getObservation(answerId:Long) : Observation? {
        // Requests page 1 of observations updated since the newest stored observation, with a null
        // time when none is stored, and writes any results in one blocking call.
        db.getBlocking(Observation::class.java, ObservationTable.NEWEST_QUERY)?.updatedAt.let {
            var res = service.getObservationsAsync(page = 1, updatedAt = it)
            if (res.results.any()) {
                dbWriteList(res.results)
            }

            if (res.results.any()) {
                Observable.just(res)
                        .flatMap { page ->
                            page.results.flatMap { observation ->
                                observation.signatures.onEach {
                                    it.ownerType = SignatureOwnerType.OBSERVATION
                                    it.ownerId = observation._id
                                }
                            }.let {
                                db.putListAsObservable(it).map { page }
                            }

                        }
                        .flatMap { page ->
                            page.results.flatMap {
                                it.signatures.filter { it.image != null }.map { signature ->
                                    val image = signature.image!!
                                    setImageFilenameIfExist(image)
                                    image.ownerType = ImageOwnerType.SIGNATURE
                                    image.ownerId = signature._id
                                    image
                                }
                            }.let {
                                db.putListAsObservable(it).map { page }
                            }
                        }
                        .flatMap { page ->
                            page.results.flatMap { observation ->
                                observation.observation_notes?.onEach {
                                    it.answerId = observation._id
                                    it.externalObservationId = observation.id
                                } ?: emptyList()
                            }.let {
                                db.putListAsObservable(it).map { page }
                            }
                        }
            }
        }
        // The returned observation is read from the database, reached through the answer stored
        // under answerId.
        return getObservationFromDb(answerId)
    }

    private fun getObservationFromDb(answerId:Long) : Observation? {
        // Throws when no local answer has this external id, or when its externalObservationId is
        // null, because of the !! below.
        var  answer = getAnswerFromDB(answerId);
        return  db.getBlocking(Observation::class.java, ObservationTable.externalIdQuery(answer?.externalObservationId!!));
    }

    private fun getImageByExId(exId: Long): Image? {
        return db.getBlocking(Image::class.java, ImageTable.externalIdQuery(exId))
    }
    // endregion
    
    // region page loaders: each page of a fetch is loaded and stored by its own loader class.
    private fun newsPage(page: Int, newest: SafetyTopic?, key: KClass<SafetyTopic>) = FetchNewsPageLoader(this, newest, key)(page)

    private fun procedurePage(page: Int, newest: Procedure?, key: KClass<Procedure>) = FetchProceduresPageLoader(this, newest, key)(page)

    private fun processFlowPage(page: Int, newest: ProcessFlow?, key: KClass<ProcessFlow>) = FetchProcessFlowsPageLoader(this, newest, key)(page)

    private fun safetyDataSheetPage(page: Int, newest: SafetyDataSheet?, key: KClass<SafetyDataSheet>) = SafetyDataSheetsPageFunction(this, newest, key)(page)

    /**
     * The force flag from fetchProjects reaches the project loader here.
     */
    private fun projectPage(page: Int, force: Boolean, newest: Project?, key: KClass<Project>): Observable<PagedList<MinimalProject>> =
            FetchProjectsPageLoader(this, force, newest, key)(page)

    private fun projectDetailPage(page: Int, newest: Project?): Observable<PagedList<AppProject>> = FetchProjectsPageFunction(this, newest)(page)

    private fun categoryPage(page: Int, newest: Category?, key: KClass<Category>) = FetchCategoriesPageFunction(this, newest, key)(page)

    private fun customCategoriesPage(page: Int) = FetchCustomCategoriesPageFunction(this)(page)

    private fun cabinetPage(page: Int, newest: Cabinet?, key: KClass<Cabinet>) = FetchCabinetsPageFunction(this, newest, key)(page)

    private fun filePage(page: Int, newest: CabinetFile?, key: KClass<CabinetFile>) = FetchFilesPageFunction(this, newest, key)(page)

    private fun questionPage(page: Int, newest: Question?, my: Boolean?, key: KClass<Question>, questions: MutableList<Question>) =
            FetchQuestionsPageFunction(this, newest, my, key, questions)(page)

    /**
     * Every page asks for the changes since the same stored time; the newest time seen so far
     * (pages come oldest first) is stored under newestKey for the next fetch.
     */
    private fun clientAppQuestionPage(page: Int, newest: Date, initial: Boolean, questions: MutableList<ClientAppQuestion>, newestKey: String) =
            ClientAppQuestionsPageFunction(this, newest, initial, questions, Ref.ObjectRef<Date>().apply { element = newest }, newestKey)(page)

    /**
     * As in clientAppQuestionPage, a fresh ObjectRef seeded with the start time is made for every
     * page, so the reference holds newest at the start of each call.
     */
    private fun globalQuestionPage(page: Int, newest: Date, newestKey: String) =
            GlobalQuestionsPageFunction(this, newest, Ref.ObjectRef<Date>().apply { element = newest }, newestKey)(page)

    private fun employeePage(page: Int, newest: Employee?, key: KClass<Employee>) = FetchEmployeesPageFunction(this, newest, key)(page)

    private fun internalUserPage(page: Int, newest: InternalUser?, key: KClass<InternalUser>) = FetchInternalUsersPage(this, newest, key)(page)

    private fun lessonPage(page: Int, newest: Lesson?, key: KClass<Lesson>) = FetchLessonsPageLoader(this, newest, key)(page)

    private fun observationPage(page: Int, newest: Observation?, key: KClass<Observation>) = FetchObservationsPageLoader(this, newest, key)(page)

    private fun answerPage(page: Int, newest: Answer?, key: KClass<Answer>, latestKey: String) = FetchAnswersPageFunction(this, newest, key, latestKey)(page)

    private fun partyObservedPage(page: Int, newest: PartyObserved?, key: KClass<PartyObserved>) = FetchPartyObservedPageLoader(this, newest, key)(page)

    private fun answerAssignedPage(page: Int, newest: Answer?, key: KClass<AnswerAssignedMe>, latestKey: String) =
            FetchAssignedAnswersPageFunction(this, newest, key, latestKey)(page)

    private fun reportPage(page: Int, newest: Report?, key: KClass<Report>) = FetchReportsPageFunction(this, newest, key)(page)

    private fun formPage(page: Int, newest: Form?, key: KClass<Report>) = FetchFormsPageFunction(this, newest, key)(page)

    private fun reportFieldPage(page: Int, newest: ReportField?, key: KClass<Report>) = FetchReportFieldsPageFunction(this, newest, key)(page)

    private fun toolboxTopicPage(page: Int, newest: ToolboxTopic?, key: KClass<ToolboxTalk>) = ToolboxTopicsPageFunction(this, newest, key)(page)

    private fun toolboxTalkPage(page: Int, newest: ToolboxTalk?, key: KClass<ToolboxTalk>) = ToolboxTalkPageLoader(this, newest, key)(page)

    private fun issuePage(page: Int, newest: Issue?, key: KClass<Issue>) = FetchIssuesPage(this, newest, key)(page)

    private fun timeCardPage(page: Int, newest: TimeCard?, key: KClass<TimeCard>) = TimeCardsPageFunction(this, newest, key)(page)
    // endregion

    /**
     * Operations for paging.
     */
    internal fun onPageLoaded(key: KClass<*>, number: Int) {
        // Called as pages arrive. When the map is null, the call does nothing.
        pagesMap?.set(key, number)
    }

    private fun onDataLoaded(key: KClass<*>) {
        // Removed only on success. After an error, the next fetch of this key resumes after the
        // recorded page.
        pagesMap?.remove(key)
    }

    // When reports are fetched, they might overwrite the locally 'visible', 'required alert', and 'isNew' values.  Be sure to pass those along.
    internal fun <T : Any> dbWriteReportPage(list: PagedList<T>) = db.putListAsObservable(list.results.onEach {
        (it as Report).apply {
            // Every report must carry an external id, since id!! throws otherwise. A report with
            // no stored row keeps the server's values.
            db.getBlocking(Report::class.java, ReportTable.externalIdQuery(it.id!!))?.let {
                visible = it.visible
                requiredAlert = it.requiredAlert
                isNew = it.isNew
            }
        }
    }).map { list }

    /**
     * Writes the page's results and emits the same page once the write has run.
     */
    internal fun <T : Any> dbWritePage(list: PagedList<T>) = db.putListAsObservable(list.results).map { list }.onError { }

    internal fun <T : Any> dbWritePageBlocking(list: PagedList<T>) { db.putListBlocking(list.results).results() }

    /**
     * Used for the bulk question lists and for the single-entity issue and observation writes.
     */
    private fun <T : Any> dbWriteList(list: List<T>) { db.putListBlocking(list).results() }

    private fun <T> Observable<T>.subscribeFetch(key: KClass<*>): Subscription {
        // The first lambda is onNext, so this bookkeeping runs for every item the chain emits, and
        // a chain that completes without emitting runs neither handler. On each item, the success
        // time is stored, any old error mark is cleared, the key is freed and its page record is
        // dropped.
        return subscribe({
            logSuccessfulFetch(key)
            removeFetchError(key)
            removeFetching(key)
            onDataLoaded(key)
        }, { e ->
            when(key.java) {
                // For these keys only a retrofit 403 is handled: the key is freed and the error is
                // passed to SyncManager, with no error mark. Any other error leaves the state as
                // it was.
                Report::class.java, ToolboxTopic::class.java, ToolboxTalk::class.java -> {
                    when (e) {
                        is retrofit2.HttpException -> {
                            if (e.code() == 403) { // Forbidden
                                removeFetching(key)
                                syncManager.handleNetworkError(e)
                            }
                        }
                    }
                }
                else -> {
                    // For all other keys, the error mark is set, the key is freed for the next
                    // needsFetch, and SyncManager handles the error. pagesMap keeps the last page
                    // so the next fetch can resume.
                    setFetchError(key, e)
                    removeFetching(key)
                    syncManager.handleNetworkError(e)
                }

            }
        })
    }

    private fun <K, V> MutableMap<K, V>.safeClear() {
        // Any exception from clear is logged under LOG_TAG and swallowed, so callers carry on.
        try {
            this.clear()
        } catch (e: Exception) {
            Log.e(LOG_TAG, "exception during clear mutable map")
        }
    }

    fun onLogout() {
        // Resets the in-memory state for the next user. Stored lastFetched times and the
        // custom-category flag stay in preferences, so fetch intervals keep applying after a new
        // login.
        pagesMap?.safeClear()

        hasStartedFetches = false
        fetchesInProgress.value = setOf()
        fetchesWithErrors.value = setOf()
        fetchesPending.value = false
        isFetchingAssets     = false
    }
}
