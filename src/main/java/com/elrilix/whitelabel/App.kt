package com.elrilix.whitelabel

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import com.elrilix.whitelabel.analytics.Analytics
import com.elrilix.whitelabel.dagger.AppComponent
import com.elrilix.whitelabel.dagger.AppModule
import com.elrilix.whitelabel.dagger.ConfigModule
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.dagger.DbModule
import com.elrilix.whitelabel.dagger.EnvironmentModule
import com.elrilix.whitelabel.dagger.NetworkModule
import com.elrilix.whitelabel.service.BackgroundSynchJob
import com.elrilix.whitelabel.service.PeriodicBackgroundCheckService
import com.elrilix.whitelabel.syncmanager.SyncManager
import javax.inject.Inject

/**
 * The application: registers the app-wide Dagger component before any activity, service or view
 * model asks DaggerService for it, and runs the background sync while no activity is in front.
 */
class App : Application() {

    @Inject
    lateinit var syncManager: SyncManager
    @Inject
    lateinit var analytics: Analytics

    override fun onCreate() {
        super.onCreate()
        // The component is registered before inject(this) reads it; syncManager and analytics are
        // lateinit and throw UninitializedPropertyAccessException if read before this point.
        DaggerService.registerComponent(DaggerService.DAGGER_APP_SERVICE, AppComponent::class.java,
                AppModule(this), NetworkModule(), EnvironmentModule(), ConfigModule(resources), DbModule())
        DaggerService.appComponent.inject(this)
        // Posting of dirty rows first: the periodic fetch joins its subscription set.
        syncManager.manageDirtyUploads()
        syncManager.schedulePeriodicFetch()
        syncManager.registerForUserTimeChanges()
        analytics.initAnalytics(this)
    }

    /**
     * Called when MainActivity stops; BackgroundSynchJob then fetches data and reschedules itself,
     * and PeriodicBackgroundCheckService fetches at once and re-arms its alarm after each run.
     */
    fun startBackgroundSync() {
        BackgroundSynchJob.scheduleJob(this)
        startService(Intent(this, PeriodicBackgroundCheckService::class.java))
    }

    /**
     * Called when MainActivity starts again; ends the job's self-rescheduling chain and cancels the
     * service's pending alarm (the PendingIntent it arms, request code 101).
     */
    fun stopBackgroundSync() {
        val jobScheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // Cancelling by JOB_ID affects only the job scheduled under that id; a job that is already
        // running is told to stop.
        jobScheduler.cancel(BackgroundSynchJob.JOB_ID)
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is
        // cancelled if the alarm was never armed. The lookup finds the alarm only while request
        // code 101 and the intent match the service's own.
        PendingIntent.getService(this, 101, Intent(this, PeriodicBackgroundCheckService::class.java),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
                ?.let { (getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(it) }
    }
}
