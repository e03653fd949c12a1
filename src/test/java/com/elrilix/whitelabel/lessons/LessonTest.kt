/*
 * Creates a lesson learned from the main menu, filling in category, priority and description. The
 * first save, without a type, must show a refusal dialog and post nothing. After a type is picked,
 * the second save must return to the lesson list and post one lesson whose display choices arrive
 * as backend values. The new lesson is then looked up in the list by its description.
 */
package com.elrilix.whitelabel.lessons

import android.widget.Spinner
import com.elrilix.backend.BackendServer
import com.elrilix.whitelabel.BackendRule
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.click
import com.elrilix.whitelabel.logInToMainMenu
import com.elrilix.whitelabel.shownDialogMessage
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
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LessonTest {
    // Without today's news the login lands on the main menu.
    @get:Rule val backend = BackendRule { BackendServer.defaultData().apply { add("news", JsonArray()) } }

    /** Opens the spinner and picks the item shown as [title], as a user would. */
    private fun Spinner.choose(title: String) {
        // first throws if no adapter item's text equals title, so a renamed option fails here
        // rather than picking a wrong one.
        performClick()
        setSelection((0 until adapter.count).first { adapter.getItem(it).toString() == title })
        // The spinner tells its listener on the next layout pass, as on a device.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    }

    @Test
    fun lessonWithoutTypeIsRefusedThenSavedAndPosted() {
        val app = startApp()
        app.logInToMainMenu()
        app.tapText("LESSONS LEARNED")
        // The list screen's view may still be null, so the wait treats a missing view as not
        // ready.
        waitFor("the create button") { app.top.view?.findViewById<android.view.View>(R.id.btnCreateLesson) != null }
        app.top.click(R.id.btnCreateLesson)
        waitFor("the lesson screen") { app.top.javaClass.simpleName == "LessonController" }
        val lesson = app.top
        lesson.view!!.findViewById<Spinner>(R.id.spnLessonCategory).choose("Training Issue")
        lesson.view!!.findViewById<Spinner>(R.id.spnLessonPriority).choose("3")
        lesson.type(R.id.etLessonDescription, "Spotters needed when backing the lift")

        lesson.click(R.id.btnSaveLesson)
        waitFor("the refusal") { shownDialogMessage() == "Please select a type." }
        // A refused save must leave the backend's lessons table empty.
        assertEquals(emptyList<Any>(), backend.server.rows("lessons"))

        lesson.view!!.findViewById<Spinner>(R.id.spnLessonType).choose("Project")
        lesson.click(R.id.btnSaveLesson)
        waitFor("back on the list") { app.top.javaClass.simpleName == "LessonListController" }
        // The post can come after the list is shown, so up to 60 seconds are allowed.
        waitFor("the lesson on the backend", 60_000) { backend.server.rows("lessons").isNotEmpty() }
        val posted = backend.server.rows("lessons").single()
        // "Project" is stored as project, "Training Issue" as training, and priority "3" as the
        // integer 3.
        assertEquals(listOf("project", "training", 3, "Spotters needed when backing the lift"),
                listOf(posted["type"].asString, posted["category"].asString, posted["priority"].asInt, posted["description"].asString))
        app.tapText("Spotters needed when backing the lift")
    }
}
