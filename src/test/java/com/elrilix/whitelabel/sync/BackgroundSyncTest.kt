/*
 * Tests what the app reports as left to sync and how background sync is scheduled. The first two
 * tests log in, stop the backend so nothing can be posted, then store items directly in the local
 * database through the metadata helper. They hand those items to the sync helper's
 * updateRootObject, as the screens would. The toolbar's sync icon then opens the offline sync
 * list, whose rows are checked. The last test sets up a session without any screen, starts
 * background sync, runs the job and the check service by hand, and expects stopping to leave no
 * job and no alarm.
 */
package com.elrilix.whitelabel.sync

import android.app.AlarmManager
import android.app.job.JobScheduler
import android.content.Context
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.recyclerview.widget.RecyclerView
import com.elrilix.backend.BackendServer
import com.elrilix.whitelabel.App
import com.elrilix.whitelabel.BackendRule
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.base.BaseController
import com.elrilix.whitelabel.dagger.DbModule
import com.elrilix.whitelabel.db.ProjectTable
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.logInToMainMenu
import com.elrilix.whitelabel.model.Category
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.model.LessonCategory
import com.elrilix.whitelabel.model.LessonType
import com.elrilix.whitelabel.model.MinimalProject
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.service.BackgroundSynchJob
import com.elrilix.whitelabel.service.PeriodicBackgroundCheckService
import com.elrilix.whitelabel.startApp
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.top
import com.elrilix.whitelabel.viewmodel.ObservationViewModel
import com.elrilix.whitelabel.waitFor
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What is left to sync (the sync manager screen), and syncing while the app is in the background. */
@RunWith(RobolectricTestRunner::class)
class BackgroundSyncTest {
    // No news of today, so each load ends on the main menu.
    @get:Rule val backend = BackendRule { BackendServer.defaultData().apply { add("news", JsonArray()) } }
    /**
     * The application Robolectric built for this test. Its syncManager holds the same database,
     * prefs and sync helper the running app uses, so items stored here show up in its screens.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    private val syncManager = app.syncManager

    @Test
    fun syncScreenListsAnUnsyncedObservationAndReopensIt() {
        val activity = startApp()
        activity.logInToMainMenu()
        // With the server stopped, the observation can't be posted. It therefore stays unsynced
        // and listed.
        backend.server.stop()
        // As the observation screen leaves a started observation, made while the server can't be reached.
        val observation = Observation(null, null, System.currentTimeMillis(), null, ISO8601Date(System.currentTimeMillis()), null,
                MinimalProject(2L, "Harbor View Apartments"), Category(null, 1L, true, null, "Fall Protection"),
                "obs-offline-1", false, null, null, null, null, listOf(1L))
        // putBlocking stores the observation and gives it the local _id that the last assertion
        // compares against.
        DbModule().provideDbMetadataHelper(syncManager.db, syncManager.sharedPrefs).putBlocking(observation)
        // Hands the stored observation to the sync helper, as the observation screen does. The
        // toolbar icon waited for below is expected to follow from this.
        syncManager.syncHelper.updateRootObject(observation)

        // The toolbar's navigation button (the sync icon) shows while something is unsynced.
        waitFor("the sync icon") { activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0 }
        // The navigation button, shown as the sync icon, opens the OfflineSyncController.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        waitFor("the unsynced observation") {
            activity.top.javaClass.simpleName == "OfflineSyncController" &&
                    activity.top.view!!.findViewById<RecyclerView>(R.id.recyclerView).childCount == 1
        }
        val row = activity.top.view!!.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0)
        // The row's type label must be the config's singular name for observations.
        assertEquals(syncManager.config.observationsSingle, row.findViewById<android.widget.TextView>(R.id.tvType).text.toString())
        // The row's progress view must be visible while the observation is still unsynced.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.syncProgress).visibility)

        row.performClick()
        waitFor("the observation") { activity.top.javaClass.simpleName == "ObservationController" }
        // The row must reopen the observation screen on the same stored item: its view model's _id
        // equals the one putBlocking assigned.
        assertEquals(observation._id, ((activity.top as BaseController<*>).viewModel as ObservationViewModel).observation._id)
    }

    @Test
    fun unsyncedLessonAndObservationWithTheSameLocalIdAreTwoRows() {
        val activity = startApp()
        // worker sees no observation of the server, so a new observation is row 1 of its table as a new lesson is of its own.
        activity.logInToMainMenu("worker", "field-pass-4")
        // From here on nothing can be posted, so both items stay unsynced.
        backend.server.stop()
        val now = System.currentTimeMillis()
        val db = DbModule().provideDbMetadataHelper(syncManager.db, syncManager.sharedPrefs)
        // As the lesson screen and then the observation screen leave their saved items, made while the server can't be reached.
        val lesson = Lesson(null, null, now, ISO8601Date(now), true, false, LessonType.PROJECT, LessonCategory.TRAINING, 3, "Spotters needed",
                lat = null, lng = null, locationRadius = null, locationAge = null, clientObjectKey = "lesson-offline-1")
        db.putBlocking(lesson)
        syncManager.syncHelper.updateRootObject(lesson)
        // The lesson comes first in the graph: the root an observation with the same local id was merged into.
        waitFor("the lesson root") { syncManager.syncHelper.rootGraph.any { it.type == SynchronizationType.LESSON } }
        val observation = Observation(null, null, now, null, ISO8601Date(now), null, MinimalProject(1L, "Maple Street Townhomes"),
                Category(null, 1L, true, null, "Fall Protection"), "obs-offline-1", false, null, null, null, null, listOf(1L))
        db.putBlocking(observation)
        syncManager.syncHelper.updateRootObject(observation)
        // Both local ids are 1, which is the case that must not merge the two items.
        assertEquals(listOf(1L, 1L), listOf(lesson._id, observation._id))

        waitFor("the sync icon") { activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0 }
        shadowOf(activity).clickMenuItem(android.R.id.home)
        waitFor("the lesson and the observation") {
            activity.top.javaClass.simpleName == "OfflineSyncController" &&
                    activity.top.view!!.findViewById<RecyclerView>(R.id.recyclerView).childCount == 2
        }
    }

    @Test
    fun backgroundSyncRunsTheJobWhileStartedAndStopsWithTheApp() {
        // The stored session of a logged-in user whose data is not fetched yet.
        val token = syncManager.service.getToken("cuser", "field-pass-1").toBlocking().single().token
        // Stores the token and user as a logged-in session would, so the job has credentials
        // without going through any screen.
        syncManager.accountManager.token = token
        syncManager.accountManager.user = syncManager.service.getUser(token).toBlocking().single()
        val jobs = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

        app.startBackgroundSync()
        // A non-null pending job under JOB_ID means startBackgroundSync scheduled it, and its
        // service must be BackgroundSynchJob.
        val job = jobs.getPendingJob(BackgroundSynchJob.JOB_ID)!!
        assertEquals(BackgroundSynchJob::class.java.name, job.service.className)
        // startBackgroundSync also starts the check service. nextStartedService pops that intent,
        // which is reused below to run the service.
        val check = shadowOf(app).nextStartedService
        assertEquals(PeriodicBackgroundCheckService::class.java.name, check.component!!.className)

        // Robolectric doesn't run scheduled jobs, so the job service is built and onStartJob is
        // called by hand with null parameters.
        Robolectric.buildService(BackgroundSynchJob::class.java).create().get().onStartJob(null)
        // Projects appearing in the local table show that the job fetched data for the stored
        // session.
        waitFor("the fetched projects") { syncManager.db.getListBlocking(Project::class.java, ProjectTable.ALL_QUERY).isNotEmpty() }
        assertEquals(setOf("Maple Street Townhomes", "Harbor View Apartments"),
                syncManager.db.getListBlocking(Project::class.java, ProjectTable.ALL_QUERY).map { it.name }.toSet())
        // The service's run arms the next check.
        Robolectric.buildService(PeriodicBackgroundCheckService::class.java, check).create().startCommand(0, 1)
        // A shadow of the alarm manager, so the alarms the check service sets can be listed.
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        waitFor("the next check") { alarms.scheduledAlarms.isNotEmpty() }

        app.stopBackgroundSync()
        // After stopping, there must be no pending job and no scheduled alarm.
        assertEquals(listOf(null, 0), listOf(jobs.getPendingJob(BackgroundSynchJob.JOB_ID), alarms.scheduledAlarms.size))
    }
}
