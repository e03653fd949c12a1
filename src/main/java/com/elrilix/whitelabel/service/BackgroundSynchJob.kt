package com.elrilix.whitelabel.service

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.util.Log
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.syncmanager.SyncManager
import javax.inject.Inject

class BackgroundSynchJob : JobService() {
    companion object {
        const val KEY_TAG = "BackgroundSynchJob"
        const val JOB_ID = 0
        private const val MAX_PERIOD = 60
        private const val MIN_PERIOD = 40

        fun scheduleJob(context : Context) {
            Log.d(KEY_TAG, "scheduleJob")
            val componentName = ComponentName(context, BackgroundSynchJob::class.java)

            // The job id is fixed, so rescheduling replaces any pending instance instead of adding
            // another.
            val builder = JobInfo.Builder(JOB_ID, componentName)
            // Runs between 40 and 60 seconds later; the deadline lets the job run before the
            // unmetered-network and idle constraints are met.
            builder.setMinimumLatency(MIN_PERIOD * 1000L)
            builder.setOverrideDeadline(MAX_PERIOD * 1000L)
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
            builder.setRequiresDeviceIdle(true)
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            jobScheduler.schedule(builder.build())
        }
    }

    @Inject
    lateinit var syncManager: SyncManager

    /**
     * With no background component, injection is skipped and syncManager stays uninitialised.
     */
    init {
        DaggerService.getAppComponentInBackground()?.inject(this)
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        Log.d(KEY_TAG, "onStartJob syncManager.fetchData")
        // Injection is skipped when no background app component is available
        if (this::syncManager.isInitialized) {
            syncManager.fetchData()
        }
        // The job reschedules itself each run, making a self-renewing chain rather than a periodic
        // job.
        scheduleJob(applicationContext)
        // Returning false tells the scheduler this run is finished, so no jobFinished call is
        // needed.
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        Log.d(KEY_TAG, "onStopJob")
        // True asks the scheduler to retry the job when it is stopped early.
        return true
    }
}
