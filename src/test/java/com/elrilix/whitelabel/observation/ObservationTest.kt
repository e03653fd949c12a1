/*
 * Creates Fall Protection observations on a project through the UI and checks what reaches the
 * local backend. newObservationCard navigates there and expands the first question card, and each
 * test acts on that card. The first test marks a follow-up with a note and a corrective action,
 * then checks the synced answer, its simulated location and the share link in the e-mail. The
 * second checks that resolving an issue without a corrective action is refused. The third assigns
 * an employee internally, waits for the assignment on the backend and checks that an incomplete
 * external e-mail is rejected.
 */
package com.elrilix.whitelabel.observation

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.elrilix.whitelabel.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ObservationTest {
    @get:Rule val backend = BackendRule()

    @Test
    fun observationWithNoteAndCorrectiveActionReachesBackend() {
        val app = RuntimeEnvironment.getApplication()
        // Location permissions are granted before the fix is simulated, so the app is allowed to
        // read it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The current time keeps the fix's age near zero and its accuracy is 5 metres.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 49.28; longitude = -123.12; accuracy = 5f; time = System.currentTimeMillis()
        })
        val activity = startApp()
        val card = activity.newObservationCard()
        // Follow-up shows the issue buttons on the card.
        card.findViewById<View>(R.id.btnFollowUp).performClick()
        waitFor("issue buttons") { card.findViewById<View>(R.id.btnAddCorrectiveAction).isShown }
        card.findViewById<View>(R.id.btnAddNote).performClick()
        // Each add button appends a row, and the last row's edit is the one just added.
        card.lastRowEdit(R.id.containerNotes).setText("Rail missing on level 2")
        card.findViewById<View>(R.id.btnAddCorrectiveAction).performClick()
        card.lastRowEdit(R.id.containerCorrectiveActions).setText("Temporary rail installed")

        // Scrolling to the last item lays out the footer, whose buttons clickText has to find.
        activity.top.view!!.findViewById<RecyclerView>(R.id.recyclerView).let { it.scrollToPosition(it.adapter!!.itemCount - 1) }
        activity.top.clickText("Send by email")
        // The send intent is taken before finishing; first throws if no e-mail was started.
        val email = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == Intent.ACTION_SEND }
        // Finished saves the observation and returns to the list.
        activity.top.clickText("Finished")
        waitFor("the observation list") { activity.top.javaClass.simpleName == "ObservationListController" }
        activity.top.clickText("Fall Protection")

        waitFor("the observation on the backend", 60_000) {
            // Both the note and the corrective action must be on the backend; up to 60 seconds are
            // allowed for sync.
            backend.server.rows("notes").any { it.get("text").asString == "Rail missing on level 2" } &&
                backend.server.rows("corrective_actions").any { it.get("text").asString == "Temporary rail installed" }
        }
        // single fails if more than one observation from user 1 in category 1 exists.
        val observation = backend.server.rows("observations").single { it.get("user").asLong == 1L && it.get("category").asLong == 1L }
        val answer = backend.server.rows("answers").single { it.get("observation").asLong == observation.get("id").asLong }
        // A follow-up is stored as the answer "no".
        assertEquals("no", answer.get("answer").asString)
        // The latitude must be within 0.001 of the simulated 49.28.
        assertEquals(49.28, answer.get("lat").asDouble, 0.001)
        // The newest note belongs to this answer.
        assertEquals(answer.get("id"), backend.server.rows("notes").last().get("answer"))
        // The share link ends in the observation's client_object_key.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.contains("http://localhost:8765/share/observation/" + observation.get("client_object_key").asString))
    }

    @Test
    fun issueResolvedWithoutCorrectiveActionIsRefused() {
        val activity = startApp()
        val card = activity.newObservationCard()
        // Issue Resolved also shows the corrective action button.
        card.findViewById<View>(R.id.btnIssueResolved).performClick()
        waitFor("the resolved card") { card.findViewById<View>(R.id.btnAddCorrectiveAction).isShown }
        // Tapping the title again asks to leave the question, which is refused while it has no
        // corrective action, and the card stays expanded.
        card.findViewById<View>(R.id.tvTitle).performClick()
        assertEquals("Please enter a corrective action on the selected question before continuing.", shownDialogMessage())
        assertTrue(card.findViewById<View>(R.id.btnAddCorrectiveAction).isShown)
    }

    @Test
    fun issueAssignedInternallyAndExternalEmailChecked() {
        val activity = startApp()
        val card = activity.newObservationCard()
        card.findViewById<View>(R.id.btnFollowUp).performClick()
        waitFor("the issue buttons") { card.findViewById<View>(R.id.btnAssignInternal).isShown }
        card.findViewById<View>(R.id.btnAssignInternal).performClick()
        waitFor("internal assignment") { activity.top.javaClass.simpleName == "AssignInternalController" }
        // Opens the chooser that lists the employees.
        activity.top.click(R.id.usersChooseContainer)
        waitFor("the employees") { activity.top.texts().any { it.endsWith("Sam Boss, Northwind Framing Ltd.") } }
        // The checkbox is found in the same row as the matching name.
        activity.top.view!!.descendants().first { it is TextView && it.text.startsWith("Sam Boss") }.let {
            (it.parent as View).findViewById<View>(R.id.cbSelectUser).performClick()
        }
        activity.top.click(R.id.btnAssignIssue)
        waitFor("the observation") { activity.top.javaClass.simpleName == "ObservationController" }
        waitFor("the assignment on the backend", 60_000) {
            // The assignment must name user 2 on an answer with an id above 1.
            backend.server.rows("internal_assignees").any { it.get("user").asLong == 2L && it.get("answer").asLong > 1 }
        }
        waitFor("the assignee on the card") { activity.top.texts().any { it.endsWith("Sam Boss, Northwind Framing Ltd.") } }

        // External assignment starts from the same card after the observation is reopened.
        activity.top.firstCard().findViewById<View>(R.id.btnAssignExternal).performClick()
        // If a confirmation dialog is showing, its yes button is clicked; otherwise nothing is
        // clicked.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.yesBtn)?.performClick()
        waitFor("external assignment") { activity.top.javaClass.simpleName == "AssignExternalController" }
        activity.top.type(R.id.usersChooseEditText, "pat.labourer@")
        // An address missing its domain shows the error text and keeps the add-contact button
        // hidden.
        waitFor("the e-mail error") { activity.top.view!!.findViewById<View>(R.id.textErrorContactDescription).isShown }
        assertTrue(!activity.top.view!!.findViewById<View>(R.id.btnAddNewContact).isShown)
    }

    /** Logs in, opens a new Fall Protection observation on Harbor View Apartments and expands its first question. */
    private fun MainActivity.newObservationCard(): View {
        toMainMenu()
        top.clickText("PROJECTS")
        top.clickText("Harbor View Apartments")
        top.clickText("OBSERVATIONS")
        top.clickText("New")
        top.clickText("Fall Protection")
        // Waits for the observation screen before the card is looked up.
        waitFor("the observation") { top.javaClass.simpleName == "ObservationController" }
        val card = top.firstCard()
        card.findViewById<View>(R.id.tvTitle).performClick()
        // The card counts as expanded once its follow-up button is shown.
        waitFor("the expanded card") { card.findViewById<View>(R.id.btnFollowUp).isShown }
        return card
    }
}
