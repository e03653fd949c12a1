/*
 * Keeps the local StorIO database and the server in sync in both directions. Server fetches are
 * gated by how many unsent ("dirty") rows each table holds and by which editing screen is open,
 * while dirty rows are posted when connectivity allows and a periodic tick fires. A fetch that
 * would land on pending local edits is recorded in dirtyTracker or fetchAllRequired, and
 * updateDirtyCount replays it once the blocking table's dirty count falls to zero.
 * manageDirtyUploads must run first, because it creates the shared CompositeSubscription that the
 * connectivity watcher and schedulePeriodicFetch add to; stop() tears that subscription down. A
 * clock-offset path re-syncs time with the server after a user clock change or an HTTP 409 and
 * restamps the current user's metadata on dirty rows.
 */
package com.elrilix.whitelabel.syncmanager

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteOpenHelper
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log

import com.elrilix.whitelabel.db.AnswerTable
import com.elrilix.whitelabel.db.CorrectiveActionTable
import com.elrilix.whitelabel.db.ExAssignee2AnswerTable
import com.elrilix.whitelabel.db.ExternalUserTable
import com.elrilix.whitelabel.db.FileAttachmentTable
import com.elrilix.whitelabel.db.ImageTable
import com.elrilix.whitelabel.db.InAssignee2AnswerTable
import com.elrilix.whitelabel.db.LessonTable
import com.elrilix.whitelabel.db.NoteTable
import com.elrilix.whitelabel.db.ObjectMapping
import com.elrilix.whitelabel.db.ObservationNoteTable
import com.elrilix.whitelabel.db.ObservationTable
import com.elrilix.whitelabel.db.PartyObservedAnswerTable
import com.elrilix.whitelabel.db.PartyObservedTable
import com.elrilix.whitelabel.db.ReportField2MultiAnswerTable
import com.elrilix.whitelabel.db.ReportFieldTable
import com.elrilix.whitelabel.db.ReportTable
import com.elrilix.whitelabel.db.SignatureTable
import com.elrilix.whitelabel.db.SketchTable
import com.elrilix.whitelabel.db.SynchronizationTable
import com.elrilix.whitelabel.db.TableCompanion
import com.elrilix.whitelabel.db.Tables
import com.elrilix.whitelabel.db.TimeCardTable
import com.elrilix.whitelabel.db.ToolboxNoteTable
import com.elrilix.whitelabel.db.ToolboxTalkTable
import com.elrilix.whitelabel.extensions.addToComposite
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.extensions.getListAsObservable
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.extensions.log
import com.elrilix.whitelabel.extensions.observableFromBlock
import com.elrilix.whitelabel.extensions.putBlocking
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.CorrectiveAction
import com.elrilix.whitelabel.model.DbModel
import com.elrilix.whitelabel.model.DirtyStateDbModel
import com.elrilix.whitelabel.model.ExAssignee2Answer
import com.elrilix.whitelabel.model.ExternalUser
import com.elrilix.whitelabel.model.FileAttachment
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.InAssignee2Answer
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.model.Note
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.ObservationNote
import com.elrilix.whitelabel.model.PartyObservedAnswer
import com.elrilix.whitelabel.model.Report
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.model.ReportField2MultiAnswer
import com.elrilix.whitelabel.model.Signature
import com.elrilix.whitelabel.model.Sketch
import com.elrilix.whitelabel.model.TimeCard
import com.elrilix.whitelabel.model.ToolboxNote
import com.elrilix.whitelabel.model.ToolboxTalk
import com.elrilix.whitelabel.network.NetworkService
import com.elrilix.whitelabel.synchelper.SyncHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.syncmanager.dirtytracker.DirtyTracker
import com.elrilix.whitelabel.syncmanager.postingtracker.PostingTracker
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.CombinePair
import com.elrilix.whitelabel.util.CombineTakeSecond
import com.elrilix.whitelabel.util.CombineTakeThird3
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.FirebaseLogger
import com.elrilix.whitelabel.util.LogOutReason
import com.elrilix.whitelabel.util.TimeCheckManager
import com.elrilix.whitelabel.util.TimeSyncManager
import com.elrilix.whitelabel.util.Variable
import com.github.pwittchen.reactivenetwork.library.ReactiveNetwork
import com.google.gson.Gson
import com.pushtorefresh.storio.sqlite.StorIOSQLite

import java.util.Date
import java.util.concurrent.TimeUnit

import retrofit2.adapter.rxjava.HttpException

import rx.Observable
import rx.Subscription
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

/**
 * The constructor dependencies are held as public properties. syncHelper is a var and receives
 * this instance from init before the fetch and post managers below are created.
 */
class SyncManager(val context: Context,
                  val db: StorIOSQLite,
                  val openHelper: SQLiteOpenHelper,
                  val service: NetworkService,
                  val gson: Gson,
                  val sharedPrefs: SharedPreferences,
                  val accountManager: AccountManager,
                  val config: Config,
                  val firebaesLogger: FirebaseLogger,
                  var syncHelper: SyncHelper) {
    /**
     * Only tables flagged HAS_DIRTY_FIELD are tracked. This one list is shared by postingTracker,
     * dirtyTracker and the upload loop, so a table missing from it is never counted or posted.
     */
    private val dirtyTables = Tables.ALL_TABLES.filter {
        it.HAS_DIRTY_FIELD
    }
    /**
     * There are two independent connectivity sources: a 5-second poll of ConnectivityManager and
     * ReactiveNetwork's stream. Both start true, so nothing is treated as offline before the first
     * reading.
     */
    private val nativeConnected = Variable(true)
    private val reactiveConnected = Variable(true)
    /**
     * JvmName renames the generated setter, because a setter setActiveScreen(ActiveScreen?) would
     * clash on the JVM with the setActiveScreen function below. While a screen is set, the gated
     * fetches for its area are deferred, and fetchData is deferred for any screen.
     */
    var activeScreen: ActiveScreen? = null
        @JvmName("putActiveScreen") set
    /**
     * Only manageDirtyUploads creates this. checkInternetConnection, schedulePeriodicFetch and
     * stop all use it, so calling any of them first throws UninitializedPropertyAccessException.
     */
    private lateinit var subscription: CompositeSubscription
    /**
     * Merged connectivity state, fed by checkForInternetConnection. It gates both dirty uploads
     * and periodic fetches and starts true.
     */
    val connected = Variable(true)
    /**
     * The upload loop consults this to leave out rows whose post is already in progress.
     */
    val postingTracker = PostingTracker(dirtyTables)
    /**
     * Holds per-table dirty counts and requireFetch flags. Counts are written here by
     * updateDirtyCount from the upload loop.
     */
    val dirtyTracker = DirtyTracker(dirtyTables)

    /**
     * Set when fetchData had to be skipped. updateDirtyCount reruns fetchData once a table goes
     * clean and no table is dirty.
     */
    var fetchAllRequired = false

    /**
     * Kotlin runs property initializers and init blocks in source order, so this runs before
     * fetchDataManager and postDataManager are assigned. Anything syncHelper.init calls back on
     * this instance must not need them yet.
     */
    init {
        syncHelper.init(this)
    }

    val fetchDataManager = FetchDataManager(this)
    private val postDataManager = PostDataManager(this)

    private val isActiveObservation: Boolean
        get() = activeScreen != null && activeScreen == ActiveScreen.OBSERVATION

    private val isActiveForm: Boolean
        get() = activeScreen != null &&  activeScreen == ActiveScreen.FORM

    private val isActiveToolbox: Boolean
        get() = activeScreen != null &&  activeScreen == ActiveScreen.TOOLBOX_TALK

    private val isActiveLesson: Boolean
        get() = activeScreen != null &&  activeScreen == ActiveScreen.LESSON

    /**
     * True when any tracked table has a non-zero dirty count, as last set by updateDirtyCount.
     */
    private val hasDirty: Boolean
        get() = dirtyTracker.getAllDirtyCount() != 0

    /**
     * The hasDirty chain encodes parent-child dependencies. An observation fetch is deferred while
     * observations, signatures or any answer-level child (images, notes, corrective actions,
     * party-observed answers, InAssignee2Answer) are dirty, or while the observation screen is
     * open. For example, one unsent image alone makes hasDirtyAnswer, hasDirtyObservation,
     * hasDirtyReport and hasDirtyForm all true.
     */
    private val hasDirtyObservation: Boolean
        get() = isActiveObservation
                || dirtyTracker.hasDirty(ObservationTable)
                || hasDirtyAnswer
                || hasDirtySignature

    private val hasDirtyAnswer: Boolean
        get() = isActiveObservation
                || dirtyTracker.hasDirty(AnswerTable)
                || hasDirtyImage
                || hasDirtyNote
                || hasDirtyCorrectiveAction
                || hasDirtyPartyObservedAnswers
                || hasDirtyInAssignee2Answer

    /**
     * Forms and reports are deferred while the form screen is open, or while any report, report
     * field or report-field child (image, file attachment, signature, sketch, multi-answer link)
     * is dirty.
     */
    private val hasDirtyForm: Boolean
        get() = isActiveForm || hasDirtyReport

    private val hasDirtyReport: Boolean
        get() = isActiveForm || dirtyTracker.hasDirty(ReportTable)
                || hasDirtyReportField

    private val hasDirtyReportField: Boolean
        get() = isActiveForm || dirtyTracker.hasDirty(ReportFieldTable)
                || hasDirtyImage
                || hasDirtyFileAttachment
                || hasDirtySignature
                || hasDirtySketch
                || hasDirtyMultiAnswer2ReportField

    /**
     * Lessons depend only on their own table and the lesson screen; toolbox talks also depend on
     * toolbox notes.
     */
    private val hasDirtyLesson: Boolean
        get() = isActiveLesson || dirtyTracker.hasDirty(LessonTable)

    private val hasDirtyToolboxTalk: Boolean
        get() = isActiveToolbox || dirtyTracker.hasDirty(ToolboxTalkTable)
                || hasDirtyToolboxNote

    /**
     * Each leaf check reads a single table's count, with no screen condition.
     */
    private val hasDirtyImage: Boolean
        get() = dirtyTracker.hasDirty(ImageTable)

    private val hasDirtyFileAttachment: Boolean
        get() = dirtyTracker.hasDirty(FileAttachmentTable)

    private val hasDirtySignature: Boolean
        get() = dirtyTracker.hasDirty(SignatureTable)

    private val hasDirtySketch: Boolean
        get() = dirtyTracker.hasDirty(SketchTable)

    private val hasDirtyNote: Boolean
        get() = dirtyTracker.hasDirty(NoteTable)

    private val hasDirtyToolboxNote: Boolean
        get() = dirtyTracker.hasDirty(ToolboxNoteTable)

    private val hasDirtyCorrectiveAction: Boolean
        get() = dirtyTracker.hasDirty(CorrectiveActionTable)

    private val hasDirtyInAssignee2Answer: Boolean
        get() = dirtyTracker.hasDirty(InAssignee2AnswerTable)

    private val hasDirtyMultiAnswer2ReportField: Boolean
        get() = dirtyTracker.hasDirty(ReportField2MultiAnswerTable)

    private val hasDirtyPartyObservedAnswers: Boolean
        get() = dirtyTracker.hasDirty(PartyObservedAnswerTable)

    /**
     * Opening a screen makes the matching isActive flag true, which defers that area's gated
     * fetches.
     */
    fun setActiveScreen(screen: ActiveScreen) {
        log("setActiveScreen: $screen")
        activeScreen = screen
    }

    /**
     * Clearing the screen does not itself replay deferred fetches. Those run only when
     * updateDirtyCount sees a table drop to zero dirty rows.
     */
    fun clearActiveScreen() {
        log("clearActiveScreen")
        activeScreen = null
    }

    /**
     * syncHelper.fetchData always runs first. The full fetch runs only when no table has dirty
     * rows and no screen is open; otherwise it is recorded in fetchAllRequired for
     * updateDirtyCount to replay.
     */
    fun fetchData() {
        syncHelper.fetchData()
        if(!hasDirty && activeScreen == null) {
            fetchAllRequired = false
            log("fetchData proceed")
            fetchDataManager.fetchData()
        } else {
            log("fetchData delayed")
            fetchAllRequired = true
        }
    }

    /**
     * These plain delegations, and the others below that have no if, fetch immediately whatever
     * the dirty state or active screen.
     */
    fun fetchNews() {
        fetchDataManager.fetchNews()
    }

    fun fetchProcedures() {
        fetchDataManager.fetchProcedures()
    }

    fun fetchProcessFlows() {
        fetchDataManager.fetchProcessFlows()
    }

    fun fetchSafetyDataSheets() {
        fetchDataManager.fetchSafetyDataSheets()
    }

    /**
     * When deferred, only the ObservationTable flag is stored and the force argument is lost: a
     * replay from forceFetch calls this with the default false.
     */
    fun fetchObservations(force: Boolean = false) {
        if(!hasDirtyObservation) {
            log("fetchObservations proceed")
            fetchDataManager.fetchObservations(force)
        } else {
            log("fetchObservations delayed")
            dirtyTracker.logData()
            dirtyTracker.setRequireFetch(true, ObservationTable)
        }
    }

    /**
     * fetchAnswers and fetchAnswerAssigned share the AnswerTable flag, so forceFetch replays both
     * when answers go clean.
     */
    fun fetchAnswers() {
        if(!hasDirtyAnswer) {
            log("fetchAnswers proceed")
            fetchDataManager.fetchAnswers()
        } else {
            log("fetchAnswers delayed")
            dirtyTracker.logData()
            dirtyTracker.setRequireFetch(true, AnswerTable)
        }
    }

    fun fetchAnswerAssigned() {
        if(!hasDirtyAnswer) {
            log("fetchAnswerAssigned proceed")
            fetchDataManager.fetchAnswerAssigned()
        } else {
            log("fetchAnswerAssigned delayed")
            dirtyTracker.logData()
            dirtyTracker.setRequireFetch(true, AnswerTable)
        }
    }

    /**
     * Deferral is recorded against ReportTable, even when the blocking rows are report fields or
     * their children.
     */
    fun fetchFormsAndReports() {
        if(!hasDirtyForm) {
            log("fetchFormsAndReports proceed")
            fetchDataManager.fetchFormsAndReports()
        } else {
            log("fetchFormsAndReports delayed")
            dirtyTracker.logData()
            dirtyTracker.setRequireFetch(true, ReportTable)
        }
    }

    /**
     * Party-observed, issue, project, category, cabinet, file, question and employee fetches skip
     * the dirty gate.
     */
    fun fetchPartyObserved() {
        fetchDataManager.fetchPartyObserved()
    }

    fun fetchIssues(force: Boolean = false) {
        fetchDataManager.fetchIssues(force)
    }

    fun fetchProjects(force: Boolean = false) {
        fetchDataManager.fetchProjects(force)
    }

    fun fetchCategories() {
        fetchDataManager.fetchCategories()
    }

    fun fetchCabinets() {
        fetchDataManager.fetchCabinets()
    }

    fun fetchFiles() {
        fetchDataManager.fetchFiles()
    }

    fun fetchQuestions() {
        fetchDataManager.fetchQuestions()
    }

    fun fetchEmployees() {
        fetchDataManager.fetchEmployees()
    }

    fun fetchLessons() {
        if(!hasDirtyLesson) {
            log("fetchLessons proceed")
            fetchDataManager.fetchLessons()
        } else {
            log("fetchLessons delayed")
            dirtyTracker.logData()
            dirtyTracker.setRequireFetch(true, LessonTable)
        }
    }

    fun fetchToolboxTopicsAndTalks() {
        if(!hasDirtyToolboxTalk) {
            log("fetchToolboxTopicsAndTalks proceed")
            fetchDataManager.fetchToolboxTopicsAndTalks()
        } else {
            log("fetchToolboxTopicsAndTalks delayed")
            dirtyTracker.logData()
            dirtyTracker.setRequireFetch(true, ToolboxTalkTable)
        }
    }

    /**
     * Internal users, time cards and the time-card and TM settings are likewise fetched without a
     * dirty check.
     */
    fun fetchInternalUsers() {
        fetchDataManager.fetchInternalUsers()
    }

    fun fetchTimeCards() {
        fetchDataManager.fetchTimeCards()
    }

    fun fetchTimeCardSettings() {
        fetchDataManager.fetchTimeCardSettings()
    }

    fun fetchTimeCardNoteList() {
        fetchDataManager.fetchTimeCardNoteList()
    }

    fun fetchTMSettings() {
        fetchDataManager.fetchTMSettings()
    }

    fun fetchTMTerms() {
        fetchDataManager.fetchTMTerms()
    }

    /**
     * Counts a table's dirty rows, choosing the rule by the runtime type of the first element; for
     * toolbox talks, observations and reports, rows marked temporary are left out. For example,
     * three dirty observations of which one is temporary set a count of 2. If all three are
     * temporary, the count is 0 and the table counts as clean. An empty list also sets 0.
     */
    private fun <T : DbModel> updateDirtyCount(list: List<T>, table: TableCompanion) {
        if(list.isNotEmpty()) {
            when (list[0]) {
                is ToolboxTalk -> updateDirtyToolboxTalkCount(list.map { it as ToolboxTalk }, table)
                is Observation -> updateDirtyObservationCount(list.map { it as Observation }, table)
                is Report -> updateDirtyReportCount(list.map { it as Report }, table)
                else -> updateDirtyCount(list.size, table)
            }
        } else {
            updateDirtyCount(0, table)
        }
    }

    private fun updateDirtyToolboxTalkCount(list: List<ToolboxTalk>, table: TableCompanion) {
        updateDirtyCount(list.filter { !it.temporary }.size, table)
    }

    private fun updateDirtyObservationCount(list: List<Observation>, table: TableCompanion) {
        updateDirtyCount(list.filter { !it.temporary }.size, table)
    }

    private fun updateDirtyReportCount(list: List<Report>, table: TableCompanion) {
        updateDirtyCount(list.filter { !it.temporary }.size, table)
    }

    private fun updateDirtyCount(count: Int, table: TableCompanion) {
        // The previous state is read before setCount so that a change from dirty to zero can be
        // detected. Replays happen only on that change, not on every zero count.
        val wasDirty = dirtyTracker.hasDirty(table)
        dirtyTracker.setCount(count, table)
        // Example: ReportTable goes from 2 to 0. If fetchAllRequired is set and no other table is
        // dirty, fetchData reruns and ReportTable's own flag is left set. Otherwise a recorded
        // ReportTable flag is cleared and fetchFormsAndReports runs.
        if(count == 0 && wasDirty) {
            if (fetchAllRequired && !hasDirty) {
                fetchData()
            } else if (dirtyTracker.requireFetch(table)) {
                // The flag is cleared before forceFetch so that, if the gated fetch defers again,
                // it can set the flag afresh.
                dirtyTracker.setRequireFetch(false, table)
                forceFetch(table)
            }
        }
    }

    /**
     * Maps a table that just went clean to the fetch deferred for it. Replays go back through the
     * gated fetch methods, so they can defer again, for example fetchObservations while answers
     * are still dirty. Child tables without a fetch of their own are no-ops, and any table not
     * listed throws RuntimeException.
     */
    private fun forceFetch(table: TableCompanion) {
        log("forceFetch $table")
        when(table) {
            ObservationTable -> {
                log("forceFetch fetchObservations")
                fetchObservations()
            }
            AnswerTable -> {
                log("forceFetch fetchAnswers")
                fetchAnswers()
                log("forceFetch fetchAnswerAssigned")
                fetchAnswerAssigned()
            }
            ImageTable,
            SignatureTable,
            SketchTable,
            CorrectiveActionTable,
            NoteTable,
            ToolboxNoteTable -> {
                // do nothing
            }
            ReportTable -> {
                log("forceFetch fetchFormsAndReports")
                fetchFormsAndReports()
            }
            ReportFieldTable -> {
            }
            LessonTable -> {
                log("forceFetch fetchLessons")
                fetchLessons()
            }
            ToolboxTalkTable -> {
                log("forceFetch fetchToolboxTopicsAndTalks")
                fetchToolboxTopicsAndTalks()
            }
            PartyObservedTable -> {
                fetchPartyObserved()
            }
            TimeCardTable -> {
                fetchTimeCards()
            }
            else -> throw RuntimeException("Unhandled forceFetch for table $table")
        }
    }

    /**
     * The public post methods hand a list straight to postDataManager, without the connected check
     * that the upload loop in manageDirtyUploads applies.
     */
    fun postReports(list: List<Report>) {
        postDataManager.postReports(list)
    }

    fun postToolboxTalks(list: List<ToolboxTalk>) {
        postDataManager.postToolboxTalks(list)
    }

    fun postObservations(list: List<Observation>) {
        postDataManager.postObservations(list)
    }

    fun postAnswers(list: List<Answer>) {
        postDataManager.postAnswers(list)
    }

    fun postLessons(list: List<Lesson>) {
        postDataManager.postLessons(list)
    }

    fun postSynchronizations(list: List<Synchronization>) {
        postDataManager.postSynchronizations(list)
    }

    /**
     * On an IO thread, deletes cache directory entries last modified more than two days ago, with
     * cutOff = now − 172,800,000 ms. Directories are deleted together with their contents.
     */
    fun cleanCacheDir() {
        val observable = observableFromBlock<Unit> { _ ->
            val now = System.currentTimeMillis()
            val cutOff = now - TimeUnit.MILLISECONDS.convert(2, TimeUnit.DAYS)
            val cacheDir = context.cacheDir
            if(cacheDir != null) {
                // listFiles gives null when the directory cannot be read, and then nothing is
                // deleted.
                val listFiles = cacheDir.listFiles()
                listFiles?.let {
                    for (f in it) {
                        if (f.lastModified() < cutOff) {
                            Log.d(LOG_TAG, "deleting cache file: $f!")
                            f.deleteRecursively()
                        }
                    }
                }
            }
        }.subscribeOn(Schedulers.io())
        // Errors are routed to handleNetworkError, which only logs anything that is not an
        // HttpException.
        subscribeIgnoringErrors(observable)
    }

    private val isNetworkAvailable: Boolean
        get() {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = cm.activeNetworkInfo
            // No active network counts as disconnected.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected
        }

    /**
     * Polls isNetworkAvailable every 5 seconds starting at once, and listens to ReactiveNetwork's
     * connectivity stream. Each source is written into its own Variable only when the value
     * changes.
     */
    private fun checkForInternetConnection() {
        Observable.interval(0, 5, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .flatMap {
                    // onBackpressureDrop above discards ticks if readings fall behind, so only
                    // current ticks are checked.
                    Observable.just(isNetworkAvailable)
                }
                .subscribe { connected -> if (connected != null && connected != nativeConnected.value) nativeConnected.value = connected }
        ReactiveNetwork.observeNetworkConnectivity(context)
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .flatMap { connectivity ->
                    Observable.just(connectivity.state == NetworkInfo.State.CONNECTED)
                }
                .subscribe { connected -> if (connected != null && connected != reactiveConnected.value) reactiveConnected.value = connected }
         // When the two sources agree, their value is used. When they disagree, a fresh
         // isNetworkAvailable reading decides. A true result is delayed 5 seconds and switchMap
         // drops it if a newer pair arrives first, so "online" must hold for 5 s while "offline"
         // is emitted at once. Example: native false, reactive true, fresh check true gives
         // connected = true about 5 s later unless a new reading comes in.
         Observable.combineLatest(nativeConnected.asObservable(), reactiveConnected.asObservable(), CombinePair<Boolean, Boolean>())
                .onBackpressureDrop()
                .switchMap { pair ->
                    var b = pair.first || pair.second
                    if (pair.first != pair.second && b) {
                        b = isNetworkAvailable
                    }
                    Log.d(LOG_TAG, "check for network connection native: " + pair.first + " reactive: " + pair.second + " result: " + b)
                    Observable.just(b).delay(if(b) 5 else 0, TimeUnit.SECONDS)
                }
                .filter { connected.value != it }
                .bindTo(connected)
                .addToComposite(subscription)
    }

    /**
     * Creates a new CompositeSubscription, starts connectivity watching, then builds one upload
     * pipeline per dirty table. Each pipeline fires when connectivity changes, every 60 seconds,
     * or when the table's dirty-query observable emits, once all three sources have emitted at
     * least once.
     */
    fun manageDirtyUploads() {
        subscription = CompositeSubscription()
        checkForInternetConnection()
        for (table in dirtyTables) {
            // The try covers only building each table's chain, such as a missing ObjectMapping. A
            // failure here skips just that table, and errors raised later inside a subscription do
            // not reach this catch.
            try {
                val objectMappingSet = ObjectMapping.ObjectMappingSet.mappingFor(table)
                val rawObservable = getListAsObservable<DbModel>(db, objectMappingSet.cls, objectMappingSet.table.DIRTY_QUERY)
                        .subscribeOn(Schedulers.io())
                        .map { list ->
                            list.map { model ->
                                model as DirtyStateDbModel
                            }
                        }
                        .doOnError { e -> log(e) }
                // The list carried by the trigger is only logged. map re-reads the dirty rows with
                // a blocking query, so the decision uses the current table contents.
                Observable.combineLatest(
                        connected.asObservable(),
                        Observable.interval(0, 60, TimeUnit.SECONDS),
                        rawObservable,
                        CombineTakeThird3<Boolean, Long, List<DirtyStateDbModel>>())
                        .onBackpressureDrop()
                        .map { list ->
                            val all = getListBlocking<DirtyStateDbModel>(db, objectMappingSet.cls, objectMappingSet.table.DIRTY_QUERY)
                            // Rows already being posted are left out of what is sent. The full
                            // list, including them, still feeds updateDirtyCount, so a row stays
                            // counted as dirty while its post is in flight.
                            val filtered = all.filter { !postingTracker.isPosting(it as DbModel, objectMappingSet.table) }
                            log("triggered check for ${table.TABLE_NAME} connected: ${connected.value} actual dirty count: ${all.size} filtered count: ${filtered.size} !  from observable: ${list.size}")
                            updateDirtyCount(all, table)
                            filtered
                        }
                        .filter { it != null && it.isNotEmpty() && connected.value }
                        .subscribe { dirtyList ->
                            log("has internet: ${connected.value}")
                            log("dirty! $dirtyList")
                            // Only non-empty lists while connected reach here. The table picks the
                            // postDataManager call that receives them, and a table without a
                            // branch throws RuntimeException inside the subscriber.
                            when (objectMappingSet.table) {
                                ObservationTable -> postDataManager.postObservations(dirtyList.map { it as Observation })
                                ObservationNoteTable -> postDataManager.postObservationNotes(dirtyList.map { it as ObservationNote })
                                ImageTable -> postDataManager.postImages(dirtyList.map { it as Image })
                                FileAttachmentTable -> postDataManager.postFileAttachments(dirtyList.map { it as FileAttachment })
                                SignatureTable -> postDataManager.postSignatures(dirtyList.map { it as Signature })
                                SketchTable -> postDataManager.postSketches(dirtyList.map { it as Sketch })
                                CorrectiveActionTable -> postDataManager.postCorrectiveActions(dirtyList.map { it as CorrectiveAction })
                                NoteTable -> postDataManager.postNotes(dirtyList.map { it as Note })
                                ToolboxNoteTable -> postDataManager.postToolboxNotes(dirtyList.map { it as ToolboxNote })
                                ReportTable -> postDataManager.postReports(dirtyList.map { it as Report })
                                ReportFieldTable -> postDataManager.postReportFields(dirtyList.map { it as ReportField })
                                LessonTable -> postDataManager.postLessons(dirtyList.map { it as Lesson })
                                ToolboxTalkTable -> postDataManager.postToolboxTalks(dirtyList.map { it as ToolboxTalk })
                                InAssignee2AnswerTable -> postDataManager.postInAssignee2Answer(dirtyList.map { it as InAssignee2Answer })
                                ExAssignee2AnswerTable -> postDataManager.postExAssignee2Answer(dirtyList.map { it as ExAssignee2Answer })
                                ExternalUserTable -> postDataManager.postExternalContact(dirtyList.map { it as ExternalUser })
                                ReportField2MultiAnswerTable -> postDataManager.postReportField2MultiAnswer(dirtyList.map { it as ReportField2MultiAnswer })
                                SynchronizationTable -> postDataManager.postSynchronizations(dirtyList.map { it as Synchronization })
                                AnswerTable -> postDataManager.postAnswers(dirtyList.map { it as Answer })
                                PartyObservedAnswerTable -> postDataManager.postPartyObservedAnswers(dirtyList.map { it as PartyObservedAnswer })
                                TimeCardTable -> postDataManager.postTimeCards(dirtyList.map { it as TimeCard })
                                else -> throw RuntimeException("Unhandled post for table " + objectMappingSet.table)
                            }
                        }
                        .addToComposite(subscription)
            } catch (e: Exception) {
                e.printStackTrace()
                log(e)
            }

        }
    }

    /**
     * Guards against a second periodic-fetch subscription. stop and onLogout reset it.
     */
    var hasPeriodicFetch = false

    /**
     * Ticks every minute after an initial one-minute delay. combineLatest also re-emits the latest
     * tick when connectivity changes, and ticks while offline are filtered out. Each fetch called
     * still applies its own dirty gate.
     */
    fun schedulePeriodicFetch() {
        if(!hasPeriodicFetch) {
            hasPeriodicFetch = true
            Observable.combineLatest<Boolean, Long, Long>(connected.asObservable(), Observable.interval(0, 1, TimeUnit.MINUTES).delay(1, TimeUnit.MINUTES), CombineTakeSecond())
                    .onBackpressureDrop()
                    .filter { connected.value }
                    .subscribe {
                        fetchObservations()
                        fetchAnswers()
                        fetchAnswerAssigned()
                        fetchIssues()
                        fetchFormsAndReports()
                        fetchToolboxTopicsAndTalks()
                        fetchLessons()
                    }
                    .addToComposite(subscription)
        }
    }

    /**
     * Starts another set of connectivity watchers; subscription must already exist.
     */
    fun checkInternetConnection() {
        checkForInternetConnection()
    }

    suspend fun getAnswer(answerId: Long) = fetchDataManager.getAnswer(answerId)

    suspend fun getIssue(answerId: Long) = fetchDataManager.getIssue(answerId)

    suspend fun getObservation(answerId: Long) = fetchDataManager.getObservation(answerId)

    /**
     * Looks up the local row by its server-side answer id and returns its local _id, or null when
     * no such row exists.
     */
    suspend fun getAnswerLocalId(answerId: Long): Long? {
        return getBlocking(db, Answer::class.java, AnswerTable.externalIdQuery(answerId))?._id
    }

    /**
     * Unsubscribes everything added to the composite: dirty uploads, the merged connectivity
     * stream and the periodic fetch. In RxJava 1, anything added to an unsubscribed
     * CompositeSubscription is unsubscribed at once, so a restart needs manageDirtyUploads to
     * create a new one.
     */
    fun stop() {
        hasPeriodicFetch = false
        subscription.unsubscribe()
    }

    /**
     * Resets only the periodic-fetch guard here; unsubscribing is left to stop.
     */
    fun onLogout() {
        hasPeriodicFetch = false
        fetchDataManager.onLogout()
    }

    /**
     * HTTP 403 forces a logout. HTTP 409 re-syncs the clock offset and, on success, restamps the
     * current user's metadata on dirty rows. Any other error is only logged.
     */
    internal fun handleNetworkError(throwable: Throwable) {
        if(throwable is HttpException) {
            if(throwable.code() == 403) {
                accountManager.logOut(LogOutReason.FORCED)
            } else if(throwable.code() == 409) {
                trySyncTimeWithServer(true)
            } else {
                log(throwable)
            }
        } else {
            log(throwable)
        }
    }

    /**
     * Both overloads send errors to handleNetworkError; this one-argument form discards emitted
     * values.
     */
    private fun <T: Any> subscribeIgnoringErrors(observable: Observable<T>): Subscription = subscribeIgnoringErrors(observable) { }
    private fun <T: Any> subscribeIgnoringErrors(observable: Observable<T>, action: (T) -> Unit): Subscription {
        return observable
                .subscribe(
                        { action(it) },
                        { this.handleNetworkError(it) })
    }

    /**
     * On a user clock change, the callback restarts syncHelper's timers and re-syncs the offset,
     * without restamping metadata.
     */
    fun registerForUserTimeChanges() {
        timeCheckManager.subscribeForTimeChange(context, timeChangeCallback)
    }

    /**
     * Built on sharedPrefs and service. Its currentOffset is added to device time in
     * updatePostingObjectsMetadata.
     */
    private val timeSyncManager = TimeSyncManager(sharedPrefs, service)
    private val timeCheckManager = TimeCheckManager(sharedPrefs)

    private val timeChangeCallback = object : TimeCheckManager.UserChangedTimeCallback {
        override fun onUserChangedTime() {
            syncHelper.restartTimers()
            trySyncTimeWithServer()
        }
    }

    /**
     * Does nothing without a logged-in user. It re-syncs only when timeCheckManager reports that
     * the system clock changed.
     */
    fun checkTime() {
        if (!accountManager.hasUser) return
        if(timeCheckManager.wereChangesInSystemClock()) {
            trySyncTimeWithServer()
        }
    }

    /**
     * On a true result, the current time pair is marked active. updateNeeded, set only by the 409
     * path, adds the metadata restamp. A false result changes nothing.
     */
    private fun trySyncTimeWithServer(updateNeeded: Boolean = false) {
        if (!accountManager.hasUser) return
        timeSyncManager.syncOffsetWithServer()
                .onBackpressureDrop()
                .subscribe {
                    Log.d("TODOS", "subscribed sync time result = $it")
                    if(it){
                        timeCheckManager.setCurrentPairActive()
                        if(updateNeeded){
                            updatePostingObjectsMetadata()
                        }
                    }
                }
    }

    /**
     * Computes server-corrected now as device time plus currentOffset, for example 1,000,000 +
     * (−5,000) = 995,000 ms. The same value goes to all three restamps.
     */
    private fun updatePostingObjectsMetadata(){
        val date = Date()
        val timeStampWithOffset = date.time + timeSyncManager.currentOffset
        updateReportFieldsMetadata(timeStampWithOffset)
        updateObservationsMetadata(timeStampWithOffset)
        updateAnswerMetadata(timeStampWithOffset)
    }

    /**
     * For each dirty report field, the current user's entries whose updateTime is later than
     * corrected now are set to it. Example: with now = 995,000 ms, an entry at 1,002,000 is
     * rewritten to 995,000 and one at 990,000 stays. A logged-in user is required, since user!!
     * throws otherwise.
     */
    private fun updateReportFieldsMetadata(timeStampWithOffset: Long){
        val reportFields = getListBlocking(db, ReportField::class.java, ReportFieldTable.DIRTY_QUERY)
        val newDate = ISO8601Date.formatMetadata(timeStampWithOffset)
        reportFields?.forEach { reportField ->
            var update = false
            // This is the field's own map, and the loop below changes it in place.
            val metadata = reportField.metadata
            metadata?.let {
                it.entries.forEach {
                    if(it.value.userId == accountManager.user!!.id &&
                            ISO8601Date.parseMetadata(it.value.updateTime) > timeStampWithOffset){
                        it.value.updateTime = newDate
                        update = true
                    }
                }
            }
            // The row is re-read by local id and only its metadata is replaced before writing, so
            // columns changed since the list query keep their stored values.
            if(update){
                val localId = reportField._id!!
                val reportField = getBlocking(db, ReportField::class.java, ReportFieldTable.idQuery(localId))!!
                reportField.metadata = metadata
                putBlocking(db, reportField)
            }
        }
    }

    /**
     * Unlike the report-field and observation passes, every entry of the current user is
     * restamped, whatever its current updateTime.
     */
    private fun updateAnswerMetadata(timeStampWithOffset: Long){
        val answers = getListBlocking(db, Answer::class.java, AnswerTable.DIRTY_QUERY)
        val newDate = ISO8601Date.formatMetadata(timeStampWithOffset)
        answers?.forEach { answer ->
            var update = false
            val metadata = answer.metadata
            metadata?.let {
                it.entries.forEach {
                    if(it.value.userId == accountManager.user!!.id){
                        it.value.updateTime = newDate
                        update = true
                    }
                }
            }
            // As with report fields, the stored row is re-read and only its metadata replaced
            // before the write.
            if(update){
                val localId = answer._id!!
                val storedAnswer = getBlocking(db, Answer::class.java, AnswerTable.idQuery(localId))!!
                storedAnswer.metadata = metadata
                putBlocking(db, storedAnswer)
            }
        }
    }

    /**
     * Applies the same rule as updateReportFieldsMetadata to dirty observations: only the current
     * user's entries later than corrected now are moved back to it.
     */
    private fun updateObservationsMetadata(timeStampWithOffset: Long){
        val observations = getListBlocking(db, Observation::class.java, ObservationTable.DIRTY_QUERY)
        val newDate = ISO8601Date.formatMetadata(timeStampWithOffset)
        observations?.forEach { observation ->
            var update = false
            val metadata = observation.metadata
            metadata?.let {
                it.entries.forEach {
                    if(it.value.userId == accountManager.user!!.id &&
                            ISO8601Date.parseMetadata(it.value.updateTime) > timeStampWithOffset){
                        it.value.updateTime = newDate
                        update = true
                    }
                }
            }
            if(update){
                val localId = observation._id!!
                val reportField = getBlocking(db, Observation::class.java, ObservationTable.idQuery(localId))!!
                reportField.metadata = metadata
                putBlocking(db, reportField)
            }
        }
    }

    companion object {
        const val LOG_TAG = "SyncManager"
        /**
         * One second expressed in milliseconds, so 1000.
         */
        internal val MIN_FETCH_INTERVAL = TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS)
    }

}
