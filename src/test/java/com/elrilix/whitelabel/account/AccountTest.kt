/*
 * Runs the login and main menu screens under Robolectric against a fresh backend replacement per
 * test. Each test starts the app with startApp, drives it through the harness helpers, and waits
 * with waitFor wherever background threads must finish. It then checks the local database, the
 * dialogs shown and the rows the backend stored.
 */
package com.elrilix.whitelabel.account

import android.widget.TextView
import com.elrilix.backend.BackendServer
import com.elrilix.whitelabel.App
import com.elrilix.whitelabel.BackendRule
import com.elrilix.whitelabel.MainActivity
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.click
import com.elrilix.whitelabel.db.ProjectTable
import com.elrilix.whitelabel.db.Tables
import com.elrilix.whitelabel.logIn
import com.elrilix.whitelabel.logInToMainMenu
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.openMenuItem
import com.elrilix.whitelabel.shownDialogMessage
import com.elrilix.whitelabel.startApp
import com.elrilix.whitelabel.top
import com.elrilix.whitelabel.type
import com.elrilix.whitelabel.waitFor
import com.pushtorefresh.storio.sqlite.queries.Query
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Log in, forgotten password, first load, main menu (analytics opt-in), log out. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Each test gets its own server, seeded with the default data minus its "news" entry.
     */
    @get:Rule
    val backend = BackendRule { BackendServer.defaultData().apply { remove("news") } }

    /**
     * Screens are compared by the controller class's simple name, so a renamed controller breaks
     * these checks.
     */
    private val MainActivity.screen get() = top.javaClass.simpleName

    /**
     * Counts one table's rows with a blocking StorIO query on the calling thread.
     */
    private fun MainActivity.count(table: String) =
        db.get().numberOfResults().withQuery(Query.builder().table(table).build()).prepare().executeAsBlocking()

    @Test
    fun seededUserLogsInToTheMainMenuWithTheProjectsLoaded() {
        val activity = startApp()
        activity.logInToMainMenu("cuser", "field-pass-1")

        // Only active projects are compared, because a later fetch may also store the inactive
        // one.
        val names = activity.db.get().listOfObjects(Project::class.java)
                .withQuery(ProjectTable.ALL_QUERY).prepare().executeAsBlocking().filter { it.isActive }.map { it.name }.toSet()
        // Old Mill Renovation is another crew's project; Closed Warehouse Job is inactive (a later fetch may store it as such).
        assertEquals(setOf("Maple Street Townhomes", "Harbor View Apartments"), names)
        // The main menu asks once for analytics; opting in turns analytics on.
        val optIn = ShadowDialog.getLatestDialog()
        // The expected text is the app's own string resource, filled in with the app name.
        assertEquals(activity.getString(R.string.analytics_tracking_dialog_msg, activity.getString(R.string.app_name)),
                optIn.findViewById<TextView>(R.id.messageTv).text.toString())
        optIn.findViewById<TextView>(R.id.yesBtn).performClick()
        val analytics = (activity.application as App).analytics
        // Both flags must hold: the question counts as asked, and tracking is on.
        assertTrue(analytics.isOptInAnalyticsTrackingAsked && analytics.isAnalyticsEnabled)
    }

    @Test
    fun anEmptyUsernameShowsTheAppsError() {
        val activity = startApp()
        // Login checks the fields before any request, so the message comes from the app.
        activity.logIn("", "field-pass-1")
        waitFor("the error dialog") { shownDialogMessage() == "Please enter your username." }
        assertEquals("LoginController", activity.screen)
    }

    @Test
    fun aForgottenPasswordRequestReachesTheBackend() {
        val activity = startApp()
        activity.top.click(R.id.btnForgotPassword)
        waitFor("the forgot password screen") { activity.screen == "ForgotCredentialController" }
        activity.top.type(R.id.editText, "cuser")
        activity.top.click(R.id.btnReset)
        waitFor("the success dialog") { shownDialogMessage() == "Check your email for further instructions." }
        // The replacement's outbox records the reset mail's recipient, which shows the request
        // reached the backend.
        assertEquals(listOf("casey.fielder@northwind.example"), backend.server.rows("outbox").map { it["to"].asString })
    }

    @Test
    fun logOutWipesTheTablesAndShowsLogin() {
        val activity = startApp()
        activity.logInToMainMenu()
        // The opt-in dialog may or may not be showing, so it is dismissed without an answer.
        ShadowDialog.getLatestDialog()?.dismiss()
        // Registration must be stored first, or the final check on the devices table would pass
        // without logout removing anything.
        waitFor("the device registration") { backend.server.rows("devices").isNotEmpty() }
        activity.openMenuItem("SUPPORT")
        waitFor("support") { activity.screen == "SupportController" }
        activity.top.click(R.id.btnLogout)
        // No screen of the signed-out session stays, so the main menu does not reload at logout.
        assertEquals(0, activity.router.backstackSize)
        // The login screen is pushed after the backstack empties, so the test waits for it.
        waitFor("the login screen") { activity.router.backstackSize == 1 && activity.screen == "LoginController" }
        // Logout must leave every table listed in Tables.ALL_TABLES empty.
        assertEquals(0, Tables.ALL_TABLES.sumOf { activity.count(it.TABLE_NAME) })
        assertTrue(!activity.accountManager.hasUser && backend.server.rows("devices").isEmpty())
    }
}
