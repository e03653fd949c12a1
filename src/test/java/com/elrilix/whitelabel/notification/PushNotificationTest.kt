/*
 * Feeds FCM data messages straight into the app's messaging service, reads the notification it
 * posts from NotificationManager, and taps it by handing its saved intent to the running
 * MainActivity. The backend data holds one observation, 7, with answer 21 of type "pa" and open
 * issue 3 on that answer. One test checks that a count push posts title, text and number, and that
 * tapping it cuts the backstack to the main menu. The other checks that an issue push opens that
 * observation under the main menu and open issues.
 */
package com.elrilix.whitelabel.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.elrilix.backend.BackendServer
import com.elrilix.whitelabel.BackendRule
import com.elrilix.whitelabel.MainActivity
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.logInToMainMenu
import com.elrilix.whitelabel.service.CCSFirebaseMessagingService
import com.elrilix.whitelabel.top
import com.elrilix.whitelabel.waitFor
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Messages pushed to the app (as FCM hands them to its messaging service) and taps on what they post. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    // cuser's own observation on Harbor View with an answer an assignee has sent for approval; no news of today.
    @get:Rule val backend = BackendRule {
        // News, notes and internal assignees are empty; the other tables keep the default data.
        BackendServer.defaultData().apply {
            add("news", JsonArray()); add("notes", JsonArray()); add("internal_assignees", JsonArray())
            // Observation 7 by user 1 on project 2, category 1, asking question 1.
            add("observations", JsonParser.parseString("""[{"id": 7, "user": 1, "project": 2, "category": 1,
                "client_object_key": "obs-harbor-1", "date_created": "@now-1", "date_updated": "@now-1", "synchronised": true,
                "deleted": false, "questions": [1], "fieldmeta": {}}]"""))
            // Answer 21 ties observation 7 to question 1 with type "pa"; the issue push below
            // names this answer.
            add("answers", JsonParser.parseString("""[{"id": 21, "user": 1, "observation": 7, "answer": "pa", "question": 1,
                "severity": 2, "copy_sequence_number": 1, "reference": "east stair rail", "client_object_key": "ans-harbor-1",
                "date_created": "@now-1", "date_updated": "@now-1", "deleted": false, "synchronised": [], "fieldmeta": {}}]"""))
            // Issue 3 has no end date, so answer 21 counts as an open issue.
            add("issues", JsonParser.parseString("""[{"id": 3, "answer": 21, "client": 1, "date_created": "@now-1",
                "date_updated": "@now-1", "end_date": null}]"""))
        }
    }
    /**
     * The system NotificationManager, whose shadow records each posted notification.
     */
    private val notifications = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun push(vararg data: Pair<String, String>): Notification {
        // A fresh service is created for each push and given a RemoteMessage built from the data
        // pairs alone.
        Robolectric.buildService(CCSFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(mapOf(*data)))
        // The most recent notification is returned; last throws if nothing was posted.
        return shadowOf(notifications).allNotifications.last()
    }

    /** Taps the notification: its intent reaches the running MainActivity (singleTop). */
    private fun ActivityController<MainActivity>.tap(notification: Notification) {
        // newIntent delivers to the existing activity instead of building another one.
        newIntent(shadowOf(notification.contentIntent).savedIntent)
    }

    @Test
    fun openIssueCountIsPostedAndOpensTheMainMenu() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = app.get()
        activity.logInToMainMenu()
        // The first main menu row leads away to the project list, so the later return to the main
        // menu shows the tap's effect.
        activity.top.view!!.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor("the project list") { activity.top.javaClass.simpleName == "ProjectListController" }

        val posted = push("type" to "open-issue-count", "count" to "3")
        // The count of 3 appears in the text and as the notification number.
        assertEquals(listOf("Open Issues", "3 open issues", 3), listOf(posted.extras.getString(Notification.EXTRA_TITLE),
                posted.extras.getString(Notification.EXTRA_TEXT), posted.number))

        app.tap(posted)
        // The whole backstack must be reduced to the main menu alone.
        waitFor("the main menu") { activity.router.backstack.map { it.controller().javaClass.simpleName } == listOf("MainMenuController") }
    }

    @Test
    fun issuePushOpensThatIssue() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = app.get()
        activity.logInToMainMenu()

        // answer_type and answer_id match the seeded answer 21.
        val posted = push("answer_type" to "pa", "answer_id" to "21", "notificationTitle" to "Issue sent for approval",
                "notificationBody" to "East stair rail is waiting for your approval")
        assertEquals("Issue sent for approval", posted.extras.getString(Notification.EXTRA_TITLE))

        app.tap(posted)
        waitFor("the issue's observation") { activity.top.javaClass.simpleName == "ObservationController" }
        // The issue opens under the main menu and the open issues list, so back leads through
        // them.
        assertEquals(listOf("MainMenuController", "OpenIssuesController", "ObservationController"),
                activity.router.backstack.map { it.controller().javaClass.simpleName })
    }
}
