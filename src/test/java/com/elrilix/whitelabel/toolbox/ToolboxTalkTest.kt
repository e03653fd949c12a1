/*
 * Robolectric tests run the app's toolbox talk screens against the in-process backend that the
 * rule seeds for each test. Each test calls startApp and then startTalk, which logs in and walks
 * the menus to a new talk. The first test adds a note and a drawn signature, finishes the talk,
 * then polls the backend's rows until the talk is synchronised and checks how the rows link up.
 * The second test asks to email an empty talk and expects a refusal dialog and no started activity
 * other than a permission request.
 */
package com.elrilix.whitelabel.toolbox

import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.elrilix.backend.BackendServer
import com.elrilix.whitelabel.BackendRule
import com.elrilix.whitelabel.MainActivity
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.click
import com.elrilix.whitelabel.logInToMainMenu
import com.elrilix.whitelabel.startApp
import com.elrilix.whitelabel.tapText
import com.elrilix.whitelabel.top
import com.elrilix.whitelabel.type
import com.elrilix.whitelabel.waitFor
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ToolboxTalkTest {
    // Without today's news the login lands on the main menu.
    @get:Rule val backend = BackendRule { BackendServer.defaultData().apply { add("news", JsonArray()) } }

    /**
     * Requires a started app. It goes from the main menu through the project's toolbox talks to a
     * new talk on the given topic, and returns once the top controller's simple class name is
     * ToolboxTalkController.
     */
    private fun MainActivity.startTalk(topic: String) {
        logInToMainMenu()
        tapText("PROJECTS")
        tapText("Harbor View Apartments")
        tapText("TOOLBOX TALKS")
        tapText(getString(R.string.project_create))
        tapText(topic)
        waitFor("the talk") { top.javaClass.simpleName == "ToolboxTalkController" }
    }

    @Test
    fun talkWithNoteAndSignatureIsFinishedAndPosted() {
        val app = startApp()
        app.startTalk("Ladder Safety")

        app.top.click(R.id.btnAddNoteToolbox)
        // Searching inside the notes container limits the match to the editText that sits in that
        // container.
        val noteField = app.top.view!!.findViewById<ViewGroup>(R.id.containerNotesToolbox).findViewById<EditText>(R.id.editText)
        noteField.requestFocus()
        noteField.setText("Checked every ladder's feet")

        app.top.click(R.id.btnAddSignature)
        waitFor("the signature pad") { app.top.javaClass.simpleName == "SignatureController" }
        app.top.type(R.id.etName, "Robin Crew")
        val pad = app.top.view!!.findViewById<android.view.View>(R.id.signaturePad)
        // The four events form one gesture because they share the down time t and are spaced 10 ms
        // apart: the first is at t and the ACTION_UP is at t+30. Since y is x/2, the stroke runs
        // from (10,5) through (60,30) and (120,60) to (160,80).
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 120f, MotionEvent.ACTION_UP to 160f)
                .forEachIndexed { i, (action, x) -> pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10L * i, action, x, x / 2, 0)) }
        // The done item is clicked through the activity's Robolectric shadow, and the next wait
        // expects the talk controller back on top.
        shadowOf(app).clickMenuItem(R.id.done)
        waitFor("back on the talk") { app.top.javaClass.simpleName == "ToolboxTalkController" }

        app.top.click(R.id.btnFinished)
        waitFor("the talk list") { app.top.javaClass.simpleName == "ToolboxTalkListController" }
        // A finished talk is marked synchronised once its note and signature are posted; the root-status pass that
        // does it runs on RootSyncValidatorFacade's 30 s timer (seconds to ~100 s here).
        waitFor("the talk synchronised on the backend", 150_000) {
            // singleOrNull yields null for zero rows or several rows, so the wait keeps polling in
            // either case instead of failing.
            backend.server.rows("toolbox_talks").singleOrNull()?.get("synchronised")?.asBoolean == true
        }
        val talk = backend.server.rows("toolbox_talks").single()
        val note = backend.server.rows("toolbox_notes").single()
        val signature = backend.server.rows("signatures").single()
        // The expected ids 2 and 1 are the project and topic that startTalk picks by name.
        assertEquals(listOf(2L, 1L), listOf(talk["project"].asLong, talk["topic"].asLong))
        // The talk's notes and signatures must each hold exactly one id, equal to the single
        // stored note and signature.
        assertEquals(listOf(note["id"], signature["id"]), listOf(talk["notes"].asJsonArray.single(), talk["signatures"].asJsonArray.single()))
        assertEquals("Checked every ladder's feet", note["text"].asString)
        assertEquals("Robin Crew", signature["printed_name"].asString)
        // Exactly one stored image carries the id the signature points at.
        assertEquals(1, backend.server.rows("images").count { it["id"] == signature["image"] })
    }

    /** The app's attention dialogs show their message in their own layout. */
    private fun attentionMessage() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.messageTv)?.text?.toString()

    @Test
    fun emailingAnEmptyTalkIsRefused() {
        val app = startApp()
        app.startTalk("Nail Gun Safety")
        app.top.click(R.id.btnSendEmail)
        waitFor("the refusal") { attentionMessage() == app.getString(R.string.cannot_send_email_toolbox_talk) }
        // nextStartedActivity gives null once the queue is drained, which ends the sequence.
        // Permission requests are skipped, so any other started activity fails the assertion.
        assertEquals(null, generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action != android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS })
    }
}
