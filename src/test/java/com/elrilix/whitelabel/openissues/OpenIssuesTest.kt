/*
 * Drives the open-issues screens through the UI against the backend replacement, then checks what
 * reached the server or the main menu. Each test starts the app, logs in with toMainMenu and moves
 * by tapping shown texts and buttons. Screen changes and syncs happen asynchronously, so every
 * step is polled with waitFor. One test submits an assigned issue for approval, first with nothing
 * attached and then with a note. The other resolves an issue from its observation card and expects
 * it to drop off the open-issues list and out of the menu's count.
 */
package com.elrilix.whitelabel.openissues

import android.view.View
import android.widget.TextView
import com.elrilix.whitelabel.*
import com.elrilix.whitelabel.observation.*
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpenIssuesTest {
    /**
     * The app posts to this rule's server, and the tests read its tables (answers, notes) to
     * confirm what was synced.
     */
    @get:Rule val backend = BackendRule()

    /** The bundled data has Sam Boss's guardrail answer assigned to cuser. */
    @Test
    fun assignedIssueIsSubmittedForApproval() {
        val activity = startApp()
        activity.toMainMenu()
        activity.top.clickText("OPEN ISSUES")
        activity.top.click(R.id.btnAssignedIssues)
        waitFor("the assigned issue") { activity.top.findText("Assigned by Sam Boss") != null }
        activity.top.clickText("Are guardrails are in place? (1)")
        waitFor("the assigned issue screen") { activity.top.javaClass.simpleName == "AssignedIssueController" }
        activity.top.click(R.id.btnSubmitApproval)
        // Submitting with nothing attached is refused with a dialog. The message is compared
        // whole, so any change to its wording breaks this assertion.
        assertEquals("Attention: You must add a photo, note or corrective action before submitting for approval.", shownDialogMessage())

        activity.top.click(R.id.btnAddNote)
        // lastRowEdit waits for the row that btnAddNote just added and returns that row's edit
        // field, so the note goes into the newest row.
        activity.top.view!!.lastRowEdit(R.id.containerNotes).setText("Rail tightened")
        activity.top.click(R.id.btnSubmitApproval)
        waitFor("the open issues") { activity.top.javaClass.simpleName == "OpenIssuesController" }
        // The result arrives by sync, not at the click, so the server is polled for up to 60 s.
        // Answer 1 must turn "pa", and a note with this text must point at answer 1.
        waitFor("the status on the backend", 60_000) {
            backend.server.rows("answers").first { it.get("id").asLong == 1L }.get("answer").asString == "pa" &&
                backend.server.rows("notes").any { it.get("answer").asLong == 1L && it.get("text").asString == "Rail tightened" }
        }
    }

    /** The guardrail issue is Sam Boss's own and the only open one: once he resolves it, none is listed or counted. */
    @Test
    fun resolvingTheLastOpenIssueEmptiesTheListAndTheCount() {
        val activity = startApp()
        activity.toMainMenu("super", "field-pass-2")
        // Reads the first shown additionalTextView of whatever controller is on top, so its value
        // only means the open-issue count while the main menu is on top. The count is compared as
        // text, e.g. "1".
        fun menuCount() = (activity.top.view!!.descendants().first { it.id == R.id.additionalTextView && it.isShown } as TextView).text.toString()
        waitFor("one open issue on the menu") { menuCount() == "1" }
        activity.top.clickText("OPEN ISSUES")
        activity.top.clickText("Are guardrails are in place? (1)")
        waitFor("the observation") { activity.top.javaClass.simpleName == "ObservationController" }
        val card = activity.top.firstCard()
        // Once the issue is marked resolved, the card shows btnAddCorrectiveAction. The next wait
        // depends on that button appearing.
        card.findViewById<View>(R.id.btnIssueResolved).performClick()
        waitFor("the resolved card") { card.findViewById<View>(R.id.btnAddCorrectiveAction).isShown }
        card.findViewById<View>(R.id.btnAddCorrectiveAction).performClick()
        card.lastRowEdit(R.id.containerCorrectiveActions).setText("Rail installed")
        card.findViewById<View>(R.id.tvTitle).performClick()
        // Back goes from the observation to the open-issues list, which must have dropped the
        // resolved issue.
        activity.onBackPressedDispatcher.onBackPressed()
        // Three conditions must hold together: the list is on top, the issue's row is gone, and
        // some text under btnMyIssues reads "0".
        waitFor("no issue listed or counted") {
            activity.top.javaClass.simpleName == "OpenIssuesController" && activity.top.findText("Are guardrails are in place? (1)") == null &&
                activity.top.view!!.findViewById<View>(R.id.btnMyIssues).descendants().any { it is TextView && it.text.toString() == "0" }
        }
        activity.onBackPressedDispatcher.onBackPressed()
        // A second back returns to the main menu, where menuCount can be read again and must now
        // be "0".
        waitFor("no open issue on the menu") { activity.top.javaClass.simpleName == "MainMenuController" && menuCount() == "0" }
    }
}
