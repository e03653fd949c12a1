/*
 * Hosts the app's single-activity screen stack. onCreate injects dependencies, inflates the
 * layout, attaches a Conductor router and sets a login or loading root when the router restored
 * nothing. Notification intents are routed through a chain of navigate use cases. An active deep
 * link is resolved through the network service on resume, then opened in a browser, shown as a
 * message, or expanded into a back stack ending at a form. A logout stream resets the root to the
 * login screen, and lifecycle callbacks toggle background sync, record timestamps in companion
 * fields, track soft keyboard visibility and store the last known location.
 */
package com.elrilix.whitelabel

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat

import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.controller.FormController
import com.elrilix.whitelabel.controller.FormListController
import com.elrilix.whitelabel.controller.LoadingController
import com.elrilix.whitelabel.controller.LoginController
import com.elrilix.whitelabel.controller.MainMenuController
import com.elrilix.whitelabel.controller.ProjectController
import com.elrilix.whitelabel.controller.ProjectListController
import com.elrilix.whitelabel.dagger.ActivityComponent
import com.elrilix.whitelabel.dagger.ActivityModule
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.ProjectTable
import com.elrilix.whitelabel.domain.notification.HandleNotificationIntentUseCase
import com.elrilix.whitelabel.domain.notification.IssueNotificationNavigateUseCase
import com.elrilix.whitelabel.domain.notification.NotificationNavigateUseCase
import com.elrilix.whitelabel.domain.notification.company_news.CompanyNewsNavigateUseCase
import com.elrilix.whitelabel.domain.notification.count.CountNavigateUseCase
import com.elrilix.whitelabel.domain.notification.count.CountNotificationUseCase
import com.elrilix.whitelabel.domain.notification.navigate.DialogNavigator
import com.elrilix.whitelabel.domain.notification.navigate.DialogNavigatorImpl
import com.elrilix.whitelabel.domain.notification.navigate.NavigateToIssueUseCase
import com.elrilix.whitelabel.domain.notification.navigate.NavigateToLoadingUseCase
import com.elrilix.whitelabel.domain.notification.navigate.NavigateToMainMenuUseCase
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.extensions.showAttentionDialog
import com.elrilix.whitelabel.extensions.showDialog
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.network.NetworkService
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.BrowserUtil
import com.elrilix.whitelabel.util.DeepLinkManager
import com.elrilix.whitelabel.util.Environment
import com.elrilix.whitelabel.util.KeyboardUtils
import com.elrilix.whitelabel.util.LogOutReason
import com.elrilix.whitelabel.util.NotificationUtil
import com.elrilix.whitelabel.util.ViewContainer
import com.elrilix.whitelabel.viewmodel.FormListViewModel
import com.elrilix.whitelabel.viewmodel.FormViewModel
import com.elrilix.whitelabel.viewmodel.LoadingViewModel
import com.elrilix.whitelabel.viewmodel.LoginViewModel
import com.elrilix.whitelabel.viewmodel.MainActivityViewModel
import com.elrilix.whitelabel.viewmodel.MainMenuViewModel
import com.elrilix.whitelabel.viewmodel.ProjectListViewModel
import com.elrilix.whitelabel.viewmodel.ProjectViewModel
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.material.appbar.MaterialToolbar
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessaging
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import com.trello.rxlifecycle.components.support.RxAppCompatActivity

import java.util.Calendar

import javax.inject.Inject

import kotlinx.coroutines.launch

import retrofit2.adapter.rxjava.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Implementing the keyboard toggle listener lets onToggleSoftKeyboard copy keyboard visibility
 * into isSoftwareKeyboardActive while the activity is resumed.
 */
class MainActivity : RxAppCompatActivity(), KeyboardUtils.SoftKeyboardToggleListener {

    /**
     * Set by onToggleSoftKeyboard and forced back to false in onPause, because the toggle listener
     * is removed there and no later toggle would reset it.
     */
    var isSoftwareKeyboardActive: Boolean = false
    lateinit var viewModel: MainActivityViewModel
    lateinit var router: Router
    private lateinit var handleNotificationIntentUseCase: HandleNotificationIntentUseCase
    /**
     * True when this resume follows a configuration change, in which case onResume skips
     * viewModel.onResume. It is carried across recreation by
     * onRetainCustomNonConfigurationInstance and read back in onCreate.
     */
    var ignoreResumeForConfigurationChange: Boolean = false
    private var fusedLocationClient: FusedLocationProviderClient? = null

    /**
     * Although declared lazy, it is first read in onCreate while building the issue navigation
     * chain, so it is created there.
     */
    private val dialogNavigator: DialogNavigator by lazy {
        DialogNavigatorImpl(this)
    }

    /**
     * Cache for the getLayoutInflater override; null until that method first runs.
     */
    var inflater: LayoutInflater? = null
    /**
     * These fields are filled by the inject call at the start of onCreate; as lateinit properties,
     * reading them before that call throws.
     */
    @Inject
    lateinit var syncManager: SyncManager
    @Inject
    lateinit var networkService: NetworkService
    @Inject
    lateinit var db: StorIOSQLite
    @Inject
    lateinit var environment: Environment
    @Inject
    lateinit var accountManager: AccountManager
    @Inject
    lateinit var viewContainer: ViewContainer
    @Inject
    lateinit var countNotificationUseCase: CountNotificationUseCase

    init {
        //makes sure vector drawables work in older android versions
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection has to come before the inflate on the next line, which reads the injected
        // viewContainer.
        DaggerService.appComponent.inject(this)
        // The toolbar, container and progress views looked up later all come from this layout.
        layoutInflater.inflate(R.layout.activity_main, viewContainer.forActivity(this))
        // Registers an activity-scoped component under DAGGER_ACTIVITY_SERVICE; onDestroy removes
        // it with the same key.
        DaggerService.registerComponent(DaggerService.DAGGER_ACTIVITY_SERVICE, ActivityComponent::class.java, ActivityModule(this), DaggerService.appComponent)
        // A fresh view model is created on every onCreate, including recreation after rotation.
        viewModel = MainActivityViewModel()

        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(true)

        supportActionBar?.setHomeButtonEnabled(true)
        // The home button shows a sync icon whose visibility registerSyncListener drives from the
        // sync state.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_sync_yellow_24dp)

        // Needs both the view model and the action bar set up above, since the subscriber toggles
        // the action bar.
        registerSyncListener()

        // The router restores its back stack from savedInstanceState, so initialNavigation runs
        // only when nothing was restored and a recreated activity keeps its screens.
        router = Conductor.attachRouter(this, findViewById<ChangeHandlerFrameLayout>(R.id.container), savedInstanceState)
        if (!router.hasRootController()) {
            initialNavigation()
        }

        // Built after the router exists because every navigate use case in the chain holds that
        // router.
        handleNotificationIntentUseCase = HandleNotificationIntentUseCase(
            NotificationNavigateUseCase(
                CompanyNewsNavigateUseCase(NavigateToLoadingUseCase(router)),
                CountNavigateUseCase(NavigateToMainMenuUseCase(router)),
                IssueNotificationNavigateUseCase(
                    NavigateToIssueUseCase(
                        router,
                        accountManager,
                        syncManager,
                        dialogNavigator
                    )
                )
            )
        )
        // Handles the launching intent; later intents arrive through onNewIntent.
        handleIntent(intent)

        // On a fresh start nothing was retained, the cast yields null and the flag becomes false.
        ignoreResumeForConfigurationChange = getLastCustomNonConfigurationInstance() as Boolean? ?: false


        // Bound to the lifecycle so the subscription ends with the activity. Every logout reason
        // resets the root to the login screen, but only FORCED also shows a dialog, and only while
        // the activity is neither finishing nor destroyed.
        viewModel.logoutListener
            .compose(bindToLifecycle())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { type ->
                if (type == LogOutReason.FORCED && !isFinishing && !isDestroyed) {
                    showDialog("Logged Out", "You have been logged out. Please log in again.", "OK")
                }
                router.setRoot(RouterTransaction.with(LoginController(LoginViewModel.create()))
                        .pushChangeHandler(FadeChangeHandler()))
            }

        registerFirebaseMessaging()

        // Stored in the companion, so the value outlives this instance; onRestart refreshes it as
        // well.
        lastCreateTime = Calendar.getInstance().timeInMillis

        // The callback is always enabled, so the system's default back action never runs and the
        // router alone handles back presses.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                router.handleBack()
            }
        })

        // Kept for the last-location lookup in onResume.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
    }

    /**
     * Replaces the whole back stack: a logged-out user gets the login screen and a logged-in user
     * the loading screen. It is called from onCreate and from the deep-link outcomes.
     */
    fun initialNavigation() {
        if (!viewModel.isUserLoggedIn) {
            router.setRoot(RouterTransaction.with(LoginController(LoginViewModel.create())))
        } else {
            router.setRoot(RouterTransaction.with(LoadingController(LoadingViewModel.create())))
        }
    }

    /**
     * Clearing the flag stops onResume from resolving the same deep link again.
     */
    private fun deactivateDeepLink() {
        viewModel.accountManager.deepLinkManager.setActiveDeepLink(false)
    }

    private fun showProgress() {
        findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
    }

    private fun hideProgress() {
        findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
    }

    fun isUserLoggedIn() = accountManager.hasUser

    /**
     * Project and form fetches start first, whatever the login state. When logged out, the flag is
     * cleared and the URL opens in the browser without any request. When logged in, the link is
     * resolved on the io scheduler and the result is handled on the main thread.
     */
    fun getDeepLinkData(deepLinkUrl: String) {
        syncManager.fetchProjects()
        syncManager.fetchFormsAndReports()

        if (!isUserLoggedIn()) {
            deactivateDeepLink()
            BrowserUtil.openInBrowser(this, deepLinkUrl)
        } else {
            // The progress bar is hidden again in both the success and the error callback.
            showProgress()
            // TODO: deeplink request need to cancel
            networkService.getDeepLinkData(deepLinkUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        Log.d(KEY_TAG, "deepLinkData: $it")
                        hideProgress()
                        deactivateDeepLink()

                        val externalUrl = it.externalUrl
                        val message = it.message

                        // Branch order decides precedence: a response with both an external URL
                        // and a message opens the browser and ignores the message. If no branch
                        // matches, the spinner is hidden and the flag cleared, but the current
                        // screen stays.
                        when {
                            externalUrl != null -> {
                                BrowserUtil.openInBrowser(this, externalUrl)
                                initialNavigation()
                            }
                            // initialNavigation runs only from the dialog callback, after the user
                            // responds.
                            message != null ->
                                this.showAttentionDialog(message) {
                                    initialNavigation()
                                }
                            // An inactive link with no URL and no message leads to no navigation
                            // at all.
                            it.isActive -> this.openExternalMobileForm(it.projectId, it.formId)
                        }
                    }, {
                        Log.d("getDeepLinkData", "onError: $it")
                        hideProgress()
                        // An HTTP 500 clears the deep link flag and falls back to the browser
                        // with the original link; any other error clears it, returns to the
                        // initial screen and shows the no-internet dialog.
                        if (it is HttpException && it.code() == 500) {
                            deactivateDeepLink()
                            BrowserUtil.openInBrowser(this, deepLinkUrl)
                        } else {
                            deactivateDeepLink()
                            initialNavigation()
                            this.showAttentionDialog(R.string.qr_no_internet)
                        }
                    })
        }
    }

    /**
     * Opens external mobile form from QR code.
     * First backstack will have MainMenuController
     * After will be pushed in sequence: ProjectListController, ProjectController,
     * FormListController, FormController
     */
    private fun openExternalMobileForm(projectId: Long, formId: Long) {
        Log.d(KEY_TAG, "openExternalMobileForm: projectId: $projectId formId: $formId")
        // The root uses a fade, while each later push uses horizontal handlers for both push and
        // pop, so back from the form slides through each screen down to the main menu.
        router.setRoot(RouterTransaction
            .with(MainMenuController(MainMenuViewModel.create()))
            .pushChangeHandler(FadeChangeHandler())
        )

        val projListController = ProjectListController(ProjectListViewModel.create())
        router.pushController(RouterTransaction
            .with(projListController)
            .pushChangeHandler(HorizontalChangeHandler())
            .popChangeHandler(HorizontalChangeHandler())
        )

        // Looks the project up by the deep link's external id. If no row is found or it has no id,
        // the stack ends at ProjectListController on top of MainMenuController.
        val project =
            db.getBlocking<Project>(Project::class.java, ProjectTable.externalIdQuery(projectId))
        Log.d(KEY_TAG, "openExternalMobileForm: project: $project")
        if (project?.id != null) {
            val projController = ProjectController(ProjectViewModel.create(project!!))
            router.pushController(RouterTransaction
                .with(projController)
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler())
            )

            val formListController = FormListController(FormListViewModel.create(project))
            router.pushController(RouterTransaction
                .with(formListController)
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler())
            )

            // The form view model gets the deep link's formId and the external projectId, not the
            // local project id.
            val formController = FormController(
                FormViewModel.create(
                    viewModel.dbMetadata,
                    viewModel.accountManager,
                    formId,
                    projectId
                )
            )
            router.pushController(RouterTransaction
                .with(formController)
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler())
            )
        }
    }

    /**
     * The token request is asynchronous. On success the token is stored on the notification
     * manager; on failure it is only logged and the stored token stays as it was.
     */
    private fun registerFirebaseMessaging() {
        val activity = this
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task: Task<InstanceIdResult> ->
            if (!task.isSuccessful) {
                Log.w("registerFirebase", "getInstanceId failed", task.exception)
            } else {
                // Get new Instance ID token
                val token = task.result?.token
                activity.accountManager.notificationManager.notificationToken = token
                val msg = activity.getString(R.string.msg_token_fmt, token)
                Log.d("registerFirebase", msg)
            }
        }

        FirebaseMessaging.getInstance().isAutoInitEnabled = true
    }

    /**
     * Calls stopBackgroundSync here, while onStop calls startBackgroundSync, pairing the two
     * around the activity being visible.
     */
    override fun onStart() {
        super.onStart()
        // lastResumeTime is set both here and in onResume.
        lastResumeTime = Calendar.getInstance().timeInMillis
        Log.d("MainActivity", "onStart")
        (application as App).stopBackgroundSync()

        showNotifications()
    }

    private fun showNotifications() {
        showIssueCounterNotification()
    }

    /**
     * Posts a count notification only when the token-sent flag is true and the count is positive.
     * For example, 3 open issues pass {"count": "3"} to the use case, while 0 posts nothing.
     */
    private fun showIssueCounterNotification() {
        val unreadIssues = accountManager.notificationManager.openIssuesCount
        if (accountManager.notificationManager.notificationTokenSend
            && unreadIssues > 0) {
            val data = mapOf("count" to unreadIssues.toString())

            countNotificationUseCase.run(data)
        }
    }

    /**
     * Returning from the stopped state also refreshes lastCreateTime, so it reflects the last
     * restart as well as the last creation.
     */
    override fun onRestart() {
        super.onRestart()
        lastCreateTime = Calendar.getInstance().timeInMillis
    }

    override fun onResume() {
        super.onResume()


        lastResumeTime = Calendar.getInstance().timeInMillis
        // Skipped for the resume that follows a configuration change; see onPause.
        if (!ignoreResumeForConfigurationChange)
            viewModel.onResume()

        // Added here and removed in onPause, so the listener is registered only while the activity
        // is resumed.
        KeyboardUtils.addKeyboardToggleListener(this, this)
        val deepLinkManager: DeepLinkManager = viewModel.accountManager.deepLinkManager
        // Only the callbacks in getDeepLinkData clear the flag, so it stays set while a request is
        // in flight. The stored link is asserted non-null whenever the flag is set.
        if (deepLinkManager.isActiveDeepLink) {
            val deepLinkUrl = deepLinkManager.deepLink
            getDeepLinkData(deepLinkUrl!!)
        }

        //start location service
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            || ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Either fine or coarse permission is enough, and no permission is requested here. The
            // last known location can be null when there is no fix, in which case nothing is
            // stored. Coordinates are narrowed to Float for SharedPreferences.
            fusedLocationClient?.lastLocation?.addOnSuccessListener { location: Location? ->
                // User granted position access, store the last known position.
                if (location != null) {
                    val pref = getSharedPreferences("pref_location", Context.MODE_PRIVATE)
                    val editor =
                        pref.edit()
                    editor.putFloat("def_lat", location.latitude.toFloat())
                    editor.putFloat("def_long", location.longitude.toFloat())
                    editor.apply()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // isChangingConfigurations is true when pausing for recreation, such as a rotation. The
        // value is then retained through onRetainCustomNonConfigurationInstance for the next
        // instance.
        ignoreResumeForConfigurationChange = isChangingConfigurations
        KeyboardUtils.removeKeyboardToggleListener(this)
        isSoftwareKeyboardActive = false
    }

    override fun onStop() {
        Log.d("MainActivity", "onStop")
        (application as App).startBackgroundSync()
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view model is cleaned up before the activity-scoped component is destroyed.
        viewModel.onDestroy()
        DaggerService.destroyComponent(DaggerService.DAGGER_ACTIVITY_SERVICE)
    }

    /**
     * Caches the system inflater. The layoutInflater read in onCreate goes through this override,
     * so the first call there fills the cache.
     */
    override fun getLayoutInflater(): LayoutInflater {
        if (inflater == null) {
            inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }
        return inflater!!
    }

    /**
     * Hands the flag set in onPause to the recreated instance, which reads it in onCreate.
     */
    override fun onRetainCustomNonConfigurationInstance(): Boolean {
        return ignoreResumeForConfigurationChange
    }

    override fun onNewIntent(intent: Intent?) {
        Log.d("FirebaseNotification", "on notification click")
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Null intents and intents that are not notifications are ignored. Notification handling runs
     * in a coroutine in the view model's scope, so this method returns at once.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent == null) {
            Log.d("FirebaseNotification", "empty intent")
            return
        }
        if (NotificationUtil.isNotificationIntent(intent)) {
            viewModel.scope.launch {
                handleNotificationIntentUseCase.run(intent)
            }
        }
    }

    /**
     * Invoked through the listener registered in onResume.
     */
    override fun onToggleSoftKeyboard(isVisible: Boolean) {
        isSoftwareKeyboardActive = isVisible
    }

    /**
     * The up indicator is hidden when all data is synced and shown otherwise. onBackpressureDrop
     * discards values the main thread cannot keep up with.
     */
    fun registerSyncListener() {
        viewModel.allDataIsSynched.asObservable().onBackpressureDrop()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { show: Boolean ->
                supportActionBar?.setDisplayHomeAsUpEnabled(!show)
            }
    }

    /**
     * These values are shared by every instance of the activity, because they live in the
     * companion.
     */
    companion object {
        const val KEY_TAG = "MainActivity"
        var lastResumeTime: Long = 0
        var lastCreateTime: Long = 0
    }
}
