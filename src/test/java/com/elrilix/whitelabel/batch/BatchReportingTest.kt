/*
 * Walks from the main menu into batch reports, picks the Housekeeping observation, finalizes the
 * batch and emails it. It then checks the single batch report on the backend and the share link in
 * the e-mail. The link is built from the report's client_object_key, so the row is read before the
 * e-mail text is checked.
 */
package com.elrilix.whitelabel.batch

import android.content.Intent
import com.elrilix.whitelabel.*
import com.elrilix.whitelabel.observation.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatchReportingTest {
    @get:Rule val backend = BackendRule()

    /** cuser's Housekeeping observation from the bundled data goes into a batch report. */
    @Test
    fun batchReportIsCreatedAndItsLinkEmailed() {
        val activity = startApp()
        activity.toMainMenu()
        activity.top.clickText("BATCH REPORTS")
        activity.top.clickText("Housekeeping")
        activity.top.click(R.id.btnFinalizeBatch)
        // The email button is on the finalize screen, so it can only be clicked after that screen
        // is on top.
        waitFor("the finalize screen") { activity.top.javaClass.simpleName == "BatchFinalizeListController" }
        activity.top.click(R.id.btnEmailBatch)

        // The return to the main menu is taken as the end of the upload; the wait allows up to 30
        // seconds.
        waitFor("the report", 30_000) { activity.top.javaClass.simpleName == "MainMenuController" }
        val report = backend.server.rows("batch_reports").single()
        // The report must hold exactly observation id 2.
        assertEquals("[2]", report.get("observations").toString())
        // Drains started activities until the send intent turns up; if none was started the
        // sequence ends and first throws.
        val email = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == Intent.ACTION_SEND }
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.contains("http://localhost:8765/share/batch_report/" + report.get("client_object_key").asString))
    }
}
