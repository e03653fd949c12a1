/*
 * Drives the loading screen: on construction it starts a news fetch, then watches the fetch
 * manager's pending, in-progress and error state together with a forced-completion flag. It turns
 * these into loadCompleted and hasErrors for the view to observe. When a full load has been
 * recorded before, it shows a shorter message and completes by force after five seconds. A first
 * load waits for the fetches and shows errors. The remaining members restart fetching or read news
 * and projects from the local database.
 */
package com.elrilix.whitelabel.viewmodel

import android.content.Context
import android.content.SharedPreferences

import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.DbOpenHelper
import com.elrilix.whitelabel.db.NewsTable
import com.elrilix.whitelabel.db.ProjectTable
import com.elrilix.whitelabel.domain.gcm.SendDeviceGCMTokenUseCase
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.extensions.getOneListAsObservable
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.model.SafetyTopic
import com.elrilix.whitelabel.model.User
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.QuestionSwipePrefsUtil
import com.elrilix.whitelabel.util.Variable
import com.elrilix.whitelabel.viewmodel.update.CheckUpdatesViewModel
import com.pushtorefresh.storio.sqlite.StorIOSQLite

import java.util.concurrent.TimeUnit

import javax.inject.Inject

import rx.Observable

class LoadingViewModel(bundle: JvmBundle) : CheckUpdatesViewModel(bundle) {

    companion object {
        /**
         * Bundle key for the optional news id; create(newsId) stores it as a string and init
         * parses it back.
         */
        val KEY_NEWS_ID = "LoadingViewModel.newsId"

        fun create() = LoadingViewModel(JvmBundle())

        fun create(newsId: String): LoadingViewModel
                = LoadingViewModel(JvmBundle().put(KEY_NEWS_ID, newsId))

    }

    @Inject
    lateinit var context: Context

    @Inject
    lateinit var db: StorIOSQLite
    @Inject
    lateinit var dbHelper: DbOpenHelper

    @Inject
    lateinit var accountManager: AccountManager

    @Inject
    lateinit var config: Config

    @Inject
    lateinit var sharedPreferences: SharedPreferences

    /**
     * Becomes true once the fetches finish or forceComplete is set, and retry sets it back to
     * false.
     */
    val loadCompleted: Variable<Boolean> = Variable(false)

    val hasErrors: Variable<Boolean> = Variable(false)

    val forceComplete: Variable<Boolean> = Variable(false)

    /**
     * Stays null when no id was passed or the stored string is not a valid Long, because
     * toLongOrNull returns null in that case.
     */
    var newsId: Long? = null

    val loadingText: String

    /**
     * Set once in init, and true only when no completed load has been recorded, so errors are
     * shown only on a first load.
     */
    val showErrors: Boolean

    override val title: String
        get() = context.getString(R.string.app_name)

    /**
     * Each access builds a new observable over the query for today's unviewed topics.
     */
    val news: Observable<List<SafetyTopic>>
        get() = db.getOneListAsObservable(SafetyTopic::class.java, NewsTable.UNVIEWED_TODAY_QUERY)

    val immediateNews: Observable<List<SafetyTopic>>
        get() = db.getOneListAsObservable(SafetyTopic::class.java, NewsTable.IMMEDIATE_TODAY_QUERY)

    init {
        DaggerService.appComponent.inject(this)
        bundle.string(KEY_NEWS_ID)?.let { newsId = it.toLongOrNull() }
        syncManager.fetchNews()
        QuestionSwipePrefsUtil().clear(sharedPreferences)

        val hasCompletedLoad = dbHelper.hasCompletedLoad()
        if (hasCompletedLoad) {
            loadingText = config.loginLoadingMessageDisplay
            // When a full load was recorded before, the first value forceComplete emits is held
            // for five seconds and then forceComplete becomes true. The combined stream below
            // treats that as completion even while fetches are still running.
            forceComplete.asObservable()
                    .delay(5, TimeUnit.SECONDS)
                    .take(1)
                    .subscribe { forceComplete.value = true }
        } else {
            loadingText = config.initialLoginLoadingMessageDisplay
        }
        showErrors = !hasCompletedLoad

        // Runs again whenever any of the four sources changes. Fetches count as finished when none
        // are pending and none are in progress; for example, pending false, in progress empty and
        // errors non-empty give Triple(true, errors, forceComplete).
        Observable.combineLatest(
                syncManager.fetchDataManager.fetchesPending.asObservable(),
                syncManager.fetchDataManager.fetchesInProgress.asObservable(),
                syncManager.fetchDataManager.fetchesWithErrors.asObservable(),
                forceComplete.asObservable(),
                { fetchesPending, fetchesInProgress, fetchesWithErrors, forceComplete ->
                    Triple(!fetchesPending && fetchesInProgress.isEmpty(), fetchesWithErrors, forceComplete) })
                .takeUntil(instanceDestroyedSubject)
            .subscribe { (allFetchesComplete, fetchesWithErrors, forceComplete) ->
                hasErrors.value = fetchesWithErrors.isNotEmpty()
                // Requiring hasStartedFetches keeps the idle state before any fetch has begun from
                // counting as finished.
                val hasStartedFetches = allFetchesComplete && syncManager.fetchDataManager.hasStartedFetches
                // The completed-load flag is written only after an error-free finish, so a load
                // that ended with errors is treated as a first load next time.
                if (!hasErrors.value && hasStartedFetches) {
                    dbHelper.setHasCompletedLoad(true)
                }

                // Since combineLatest emits on each change, this can run several times, setting
                // loadCompleted and sending the GCM token again each time. A load that ends with
                // errors still sets loadCompleted, even though the flag above is not saved.
                if (forceComplete || hasStartedFetches) {
                    loadCompleted.value = true
                    SendDeviceGCMTokenUseCase(accountManager.notificationManager, service).run()
                }
            }
            }

    /**
     * Clears both flags before refetching so the view leaves its completed or error state, and the
     * combined stream sets them again as the new fetches report.
     */
    fun retry() {
        loadCompleted.value = false
        hasErrors.value = false
        syncManager.fetchData()
    }

    val currentUserProjects: List<Long> get() {
        // Throws if accountManager.user is null. The query blocks the calling thread, and projects
        // whose id is null are dropped.
        val user: User = accountManager.user!!
        return db.getListBlocking(Project::class.java, ProjectTable.userProjectsQuery(user.id)).mapNotNull { it.id }
    }

    fun markImmediateNewsAsNotViewed(news: List<SafetyTopic>) {
        // Only topics whose immediate is exactly true are changed, so null or false ones are
        // skipped. Each is written separately with a blocking put.
        news.filter { it.immediate == true }
                .forEach {
                    it.viewed = false
                    dbMetadata.putBlocking(it)
                }
    }
}
