package com.elrilix.whitelabel.openissues

import com.elrilix.whitelabel.*
import com.elrilix.whitelabel.observation.*
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpenIssuesTest {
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
        assertEquals("Attention: You must add a photo, note or corrective action before submitting for approval.", shownDialogMessage())

        activity.top.click(R.id.btnAddNote)
        activity.top.view!!.lastRowEdit(R.id.containerNotes).setText("Rail tightened")
        activity.top.click(R.id.btnSubmitApproval)
        waitFor("the open issues") { activity.top.javaClass.simpleName == "OpenIssuesController" }
        waitFor("the status on the backend", 60_000) {
            backend.server.rows("answers").first { it.get("id").asLong == 1L }.get("answer").asString == "pa" &&
                backend.server.rows("notes").any { it.get("answer").asLong == 1L && it.get("text").asString == "Rail tightened" }
        }
    }
}
