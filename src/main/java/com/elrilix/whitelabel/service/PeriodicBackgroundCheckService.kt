/*
 * IntentService that runs a data sync and then arms a one-shot wall-clock alarm that starts the
 * same service again. This forms a repeating cycle. Because the next alarm is set only after
 * fetchData returns, the gap is measured from the end of each run.
 */
package com.elrilix.whitelabel.service

import android.app.AlarmManager
import android.app.IntentService
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.syncmanager.SyncManager
import java.util.Calendar
import javax.inject.Inject

class PeriodicBackgroundCheckService : IntentService("PeriodicBackgroundCheckService") {
    companion object {
        /**
         * Delay in seconds, added to the current time to set the next alarm.
         */
        const val DATA_SYNCH_PERIOD_CHECK : Int = 60
        const val KEY_TAG = "PeriodicBackgroundCheck"

    }

    @Inject
    lateinit var syncManager: SyncManager

    init {
        DaggerService.getAppComponent().inject(this)
    }

    /**
     * onHandleIntent runs on the IntentService worker thread, one intent at a time, so the sync
     * and rescheduling stay off the main thread.
     */
    override fun onHandleIntent(intent: Intent?) {
        Log.d(KEY_TAG, "onHandleIntent syncManager.fetchData")
        syncManager.fetchData()
        scheduleNextCheck()

    }

    private fun scheduleNextCheck() {
        Log.d(KEY_TAG, "scheduleNextCheck")
        scheduleNextCheck(DATA_SYNCH_PERIOD_CHECK)
    }

    private fun scheduleNextCheck(period : Int) {
        Log.d(KEY_TAG, "scheduleNextCheck period: $period")
        val intent = Intent(applicationContext, PeriodicBackgroundCheckService::class.java)
        // From Android 12 (S) a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
        // added only there.
        val pIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 101 and the same intent give every run the same PendingIntent identity.
            // FLAG_CANCEL_CURRENT drops the previous one, so only one pending check exists.
            PendingIntent.getService(applicationContext, 101, intent,PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE )
        }
        else{
            PendingIntent.getService(applicationContext, 101, intent,PendingIntent.FLAG_CANCEL_CURRENT )
        }
        val myAlarm: AlarmManager
        myAlarm = getSystemService(ALARM_SERVICE) as AlarmManager
        val calendar: Calendar = Calendar.getInstance()
        // For example, a run ending at 10:00:00 with period 60 asks for the alarm at 10:01:00.
        // RTC_WAKEUP wakes the device, but set may deliver later than requested.
        calendar.add(Calendar.SECOND, period)
        myAlarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent)
    }
}
