/*
 * Exercises the time card module through its screens against the backend replacement. The rule
 * extends that backend's data with two timesheets, one card and one activity. Each test starts the
 * app and goes through toTimeCard (log in, pass the news, open TIMECARD). It then drives the
 * punch, timesheet, daily report or T&M ticket screens by tapping shown texts, and checks both the
 * app's state and the rows the server received. shows and tapText search the view tree that all()
 * walks, pickTime and sign fill the time dialog and the signature pad, and pause waits real time
 * through waitFor so asynchronous work can land.
 */
package com.elrilix.whitelabel.timecard

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Controller
import com.elrilix.backend.BackendServer
import com.elrilix.whitelabel.App
import com.elrilix.whitelabel.MainActivity
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.BackendRule
import com.elrilix.whitelabel.click
import com.elrilix.whitelabel.text
import com.elrilix.whitelabel.controller.NewsController
import com.elrilix.whitelabel.db.TimeCardTable
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.model.TimeCard
import com.elrilix.whitelabel.logIn
import com.elrilix.whitelabel.startApp
import com.elrilix.whitelabel.top
import com.elrilix.whitelabel.type
import com.elrilix.whitelabel.waitFor
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.elrilix.woodframing.R as WR

/** The time card module (main menu TIMECARD) against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class TimeCardTest {
    /**
     * Alex Admin (no crew category) worked 8 h today on a cost code of P-101, so the daily report has a crew;
     * the day is on his signed sheet of this week. Next week's sheet 3 has an unknown user: the server sends "user": null.
     */
    @get:Rule val backend = BackendRule {
        // Starts from the default data and appends to it, so the rows it held before keep their
        // indexes in the server's tables.
        BackendServer.defaultData().apply {
            // Sheet 2 is user 3's sheet with supervisor 2, already in stage "s". The approve test
            // acts on this sheet.
            getAsJsonArray("timesheets").add(JsonParser.parseString("""{"id": 2, "user": 3, "supervisor": 2, "payroll_period_start": "@week",
                "payroll_period_end": "@week+6", "stage": "s", "signature": null, "is_active": true, "deleted": false, "application": 1, "client": 1}"""))
            // Sheet 3 starts a week later and names user 99, whom the app doesn't know. It is the
            // nameless row of the next-week test.
            getAsJsonArray("timesheets").add(JsonParser.parseString("""{"id": 3, "user": 99, "supervisor": 2, "payroll_period_start": "@week+7",
                "payroll_period_end": "@week+13", "stage": "o", "signature": null, "is_active": true, "deleted": false, "application": 1, "client": 1}"""))
            // One card of user 3 on sheet 2, lasting eight hours from now. The daily report test
            // counts it as 1 worker and 8 hours.
            add("timecards", JsonParser.parseString("""[{"id": 1, "user": 3, "supervisor": 2, "time_in": "@now", "time_out": "@now+8h", "status": "o", "client": 1, "timesheet": 2}]"""))
            // The card's activity of 28800 s (8 h) on cost code 1. Because it exists, a newly
            // added activity becomes row 1 of activities.
            add("activities", JsonParser.parseString("""[{"id": 1, "costcode": 1, "timecard": 1, "duration": 28800.0}]"""))
        }
    }

    /** FileProvider keeps its roots per authority for the whole JVM, while each test has its own files dir. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @Test
    fun punchingInMealAndOutPostsTheTimeCardWithThePositionThenInStartsANewCard() {
        val app = startApp().toTimeCard("super", "field-pass-2")
        // Grants fine location and feeds a GPS fix, so the in-punch can carry a position. The
        // final assertions expect exactly 49.19 and -122.85.
        shadowOf(app.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 49.19; longitude = -122.85; time = System.currentTimeMillis()
        })
        app.top.tapText("My Timecard")
        waitFor("the punch screen") { app.top.javaClass.simpleName == "MyTimeCardController" }
        app.top.click(R.id.inButton)
        // The first In tap happens before any supervisor is chosen. After a pause, inTime must
        // still be empty, meaning no punch was recorded.
        pause(500)
        assertEquals("", app.top.text(R.id.inTime))
        app.top.click(R.id.supervisorChooser)
        waitFor("the supervisors") { app.top.shows("Sam Boss") }
        app.top.tapText("Sam Boss")
        app.top.click(R.id.inButton)
        // The wait is also on the local copy. storedCard only returns the card once its post has
        // been answered, so the meal punch isn't overwritten by the sync engine's update.
        waitFor("the card posted as in") { backend.server.rows("timecards").any { it["status"].asString == "i" } && storedCard()?.status == "i" }
        app.top.click(R.id.mealButton)
        waitFor("the meal posted") { backend.server.rows("timecards").any { it.has("meal_in") } && storedCard()?.mealIn != null }
        app.top.click(R.id.outButton)
        waitFor("the card posted as out") { backend.server.rows("timecards").any { it["status"].asString == "o" && it.has("meal_in") } }
        // The last server row is the card just punched out. Its user and supervisor are both 2,
        // and it holds both times and the in position.
        val card = backend.server.rows("timecards").last()
        assertEquals(listOf(2L, 2L), listOf(card["user"].asLong, card["supervisor"].asLong))
        assertTrue(card.has("time_in") && card.has("time_out"))
        assertEquals(listOf(49.19, -122.85), listOf(card["in_lat"].asDouble, card["in_lon"].asDouble))

        app.onBackPressedDispatcher.onBackPressed()
        waitFor("the time card hub") { app.top.javaClass.simpleName == "TimeCardController" }
        app.top.tapText("My Timecard")
        // inButton being activated means In is offered again after the card went out.
        waitFor("In offered again") { app.top.javaClass.simpleName == "MyTimeCardController" && app.top.view!!.findViewById<View>(R.id.inButton).isActivated }
        app.top.click(R.id.inButton)
        // Counting user 2's rows shows that In made a second card rather than reopening the first.
        // The statuses are then "o" followed by "i".
        waitFor("a new card posted as in") { backend.server.rows("timecards").count { it["user"].asLong == 2L } == 2 }
        assertEquals(listOf("o", "i"), backend.server.rows("timecards").filter { it["user"].asLong == 2L }.map { it["status"].asString })
    }

    @Test
    fun theWeeksTimesheetsListTheReplacementsSheets() {
        val app = startApp().toTimeCard("super", "field-pass-2")
        app.top.tapText("Timesheets")
        waitFor("the sheet of this week") { app.top.shows("Casey Fielder") }
        assertTrue(app.top.shows("Open"))
        // The week before has no sheets, so the employee's row disappears, and going forward
        // brings it back.
        app.top.click(R.id.previousWeekBtn)
        waitFor("the week before, without sheets") { !app.top.shows("Casey Fielder") }
        app.top.click(R.id.nextWeekBtn)
        waitFor("this week again") { app.top.shows("Casey Fielder") }
    }

    @Test
    fun aSheetWithoutAUserIsListedAndOpens() {
        val app = startApp().toTimeCard("super", "field-pass-2")
        app.top.tapText("Timesheets")
        waitFor("the sheets of this week") { app.top.shows("Casey Fielder") }
        app.top.click(R.id.nextWeekBtn)
        val rows = app.top.view!!.findViewById<RecyclerView>(R.id.recyclerView)
        // Next week lists only sheet 3. Its user is unknown, so the name field is empty, yet
        // tapping the row must still open the sheet.
        waitFor("next week's sheet, without a name") { rows.childCount == 1 && rows.getChildAt(0).findViewById<TextView>(R.id.nameValue).text.isEmpty() }
        rows.getChildAt(0).performClick()
        waitFor("the sheet") { app.top.javaClass.simpleName == "TimeSheetController" }
    }

    @Test
    fun aSignedTimesheetIsSubmitted() {
        val app = startApp().toTimeCard("cuser", "field-pass-1")
        // The hub has no Daily Reports entry for this worker login.
        assertFalse("workers have no daily reports", app.top.shows("Daily Reports"))
        app.top.tapText("Timesheets")
        waitFor("the own sheet") { app.top.shows("Sam Boss") }
        app.top.tapText("Sam Boss")
        waitFor("the submit button") { app.top.javaClass.simpleName == "TimeSheetController" && app.top.view!!.findViewById<View>(R.id.submit).isShown }
        val submit = app.top.view!!.findViewById<View>(R.id.submit)
        // Submit stays disabled until the pad has a signature, and sign enables it.
        assertFalse(submit.isEnabled)
        sign(app.top.view!!.findViewById(R.id.signaturePad))
        assertTrue(submit.isEnabled)
        submit.performClick()
        // Row 0 of the server's timesheets comes from the default data, because the rule only
        // appends. After submitting, it must be in stage "s" with a signature.
        waitFor("the sheet submitted") { backend.server.rows("timesheets")[0]["stage"].asString == "s" }
        assertFalse(backend.server.rows("timesheets")[0]["signature"].isJsonNull)
        waitFor("back at the list") { app.top.javaClass.simpleName == "TimeSheetListController" }
    }

    @Test
    fun aSignedSheetWithAWholeHourDayIsApproved() {
        // Opens sheet 2, whose only card runs exactly eight hours, the whole-hour day the test
        // name refers to. Approving it must set the server row to stage "a".
        val app = openSheet("Alex Admin")
        waitFor("the approve button") { app.top.view!!.findViewById<View>(R.id.approve).isShown }
        app.top.click(R.id.approve)
        waitFor("the sheet approved") { backend.server.rows("timesheets")[1]["stage"].asString == "a" }
    }

    @Test
    fun aSupervisorsTimesAndActivityReachTheReplacement() {
        val app = openSheet("Casey Fielder")
        waitFor("the days") { app.top.shows("Monday") }
        val days = app.top.view!!.findViewById<RecyclerView>(R.id.recyclerView)
        days.getChildAt(0).findViewById<View>(R.id.item).performClick()
        days.getChildAt(0).findViewById<View>(R.id.startLayout).performClick()
        // Start 7 AM and end 3 PM, each with a note, give the "8h" that is waited for next.
        pickTime("7", "forgot to punch", pm = false)
        days.getChildAt(0).findViewById<View>(R.id.endLayout).performClick()
        pickTime("3", "left early", pm = true)
        waitFor("the day's hours") { app.top.shows("8h") }
        days.getChildAt(0).findViewById<View>(R.id.addActivityIcon).performClick()
        app.top.click(R.id.projectChooser)
        waitFor("the projects") { app.top.shows("P-101 Maple Street Townhomes") }
        app.top.tapText("P-101 Maple Street Townhomes")
        app.top.click(R.id.costCodeChooser)
        waitFor("the cost codes") { app.top.shows("06-100 Wall framing") }
        app.top.tapText("06-100 Wall framing")
        app.top.type(R.id.hoursEdt, "8")
        app.top.click(R.id.saveBtn)
        waitFor("the activity on Monday") { app.top.shows("06-100 Wall framing P-101 Maple Street Townhomes") }
        app.onBackPressedDispatcher.onBackPressed()
        // The rule held one activity, so two means one was added. The card and its notes are
        // posted once the screen is left by going back.
        waitFor("the card, its activity and notes posted") { backend.server.rows("timecard_notes").size == 3 && backend.server.rows("activities").size == 2 }
        val card = backend.server.rows("timecards").last { it.has("timesheet") }
        // The edited day's card belongs to sheet 1, with user 1 and supervisor 2.
        assertEquals(listOf(1L, 1L, 2L), listOf(card["timesheet"].asLong, card["user"].asLong, card["supervisor"].asLong))
        // The 8 hours typed are stored as 28800 s.
        assertEquals(28800.0, backend.server.rows("activities")[1]["duration"].asDouble, 0.0)
    }

    @Test
    fun aDailyReportSavesOnlyWhenEveryFieldIsSet() {
        val app = startApp().toTimeCard("super", "field-pass-2")
        app.top.tapText("Daily Reports")
        waitFor("the report") { app.top.javaClass.simpleName == "DailyReportsController" }
        val save = app.top.view!!.findViewById<View>(R.id.save)
        sign(app.top.view!!.findViewById(R.id.signaturePad))
        // Save stays disabled while any field is missing: here the project, then the crew member's
        // category, then the signer name.
        assertFalse("no project yet", save.isEnabled)
        app.top.click(R.id.projectIdTv)
        waitFor("the projects") { app.top.shows("P-101") }
        app.top.tapText("P-101")
        waitFor("the crew") { app.top.shows("Alex Admin") }
        assertFalse("the crew member has no category", save.isEnabled)
        val category = app.top.view!!.findViewById<Spinner>(R.id.crewCategory)
        category.performClick()
        // performClick opens the spinner, and setSelection picks its first category, which is what
        // enables save.
        category.setSelection(0)
        waitFor("the category chosen") { save.isEnabled }
        // Emptying the name must disable save again, and filling it in allows saving.
        app.top.type(R.id.nameEt, "")
        assertFalse("no signer name", save.isEnabled)
        app.top.type(R.id.nameEt, "Sam Boss")
        save.performClick()
        waitFor("the crew posted") { backend.server.rows("crews").isNotEmpty() }
        val report = backend.server.rows("daily_reports").single()
        // The report counts the one crew member and the 8 h of the rule's card.
        assertEquals(listOf(1L, 2L, 1L, 8L), listOf("project", "user", "total_workers", "total_hours").map { report[it].asLong })
        val crew = backend.server.rows("crews").single()
        // The crew row links user 3, category 1 and the posted report's id.
        assertEquals(listOf(3L, 1L, report["id"].asLong), listOf("user", "crew_category", "report").map { crew[it].asLong })
        waitFor("back at the time card") { app.top.javaClass.simpleName == "TimeCardController" }
    }

    @Test
    fun aTMTicketIsSavedAndItsNumberShown() {
        val app = startApp().toTimeCard("super", "field-pass-2")
        app.top.tapText("T&M Tickets")
        waitFor("the ticket") { app.top.javaClass.simpleName == "TMTicketsController" }
        val save = app.top.view!!.findViewById<View>(R.id.save)
        app.top.click(R.id.projectNameTv)
        waitFor("the projects") { app.top.shows("Maple Street Townhomes") }
        app.top.tapText("Maple Street Townhomes")
        app.top.click(R.id.addRegularHours)
        // The latest dialog is the one addRegularHours just opened. hoursEdt and saveBtn come from
        // WR, the other ids from the app's R.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.laborEdt).setText("Framer")
        dialog.findViewById<EditText>(R.id.numberEdt).setText("2")
        dialog.findViewById<EditText>(WR.id.hoursEdt).setText("8")
        dialog.findViewById<EditText>(R.id.rateEdt).setText("4500")
        dialog.findViewById<View>(WR.id.saveBtn).performClick()
        // 2 workers × 8 h × 45.00 (entered as 4500) = 720.00, and the 15% markup gives 828.00.
        waitFor("the grand total with 15% markup") { app.top.shows("$828.00") }
        assertFalse("not signed", save.isEnabled)
        sign(app.top.view!!.findViewById(R.id.signaturePad))
        save.performClick()
        waitFor("the done screen") { app.top.javaClass.simpleName == "TMTicketsDoneController" }
        val ticket = backend.server.rows("tm_tickets").single()
        // The done screen shows the ticket number the server assigned.
        assertEquals(ticket["number"].asString, app.top.text(R.id.number))
        assertEquals(listOf(1L, 2L), listOf(ticket["project"].asLong, ticket["user"].asLong))
        val value = backend.server.rows("tm_values").single()
        // The regular-hours entry is stored with type "r", 8 h as "28800" seconds, and linked to
        // ticket 1.
        assertEquals(listOf("r", "28800", "1"), listOf(value["type"].asString, value["hours"].asString, value["ticket"].asString))
        app.top.click(R.id.done)
        waitFor("the time card again") { app.top.javaClass.simpleName == "TimeCardController" }
    }

    /**
     * The app's open card once the post's answer is stored (punches are minutes apart; a punch made while the
     * previous one is still being answered is overwritten by the sync engine's update of the posted copy).
     */
    private fun storedCard() = (RuntimeEnvironment.getApplication() as App).syncManager.db
            .getListBlocking(TimeCard::class.java, TimeCardTable.openTimeCardQuery()).singleOrNull { it.id != null && it.dirtyAt == null }

    /** Opens, as the supervisor, the sheet of this week whose row shows [employee]. */
    private fun openSheet(employee: String): MainActivity {
        // Signs in as the supervisor, because openSheet must list this week's sheets of other
        // users.
        val app = startApp().toTimeCard("super", "field-pass-2")
        app.top.tapText("Timesheets")
        waitFor("the sheet of $employee") { app.top.shows(employee) }
        app.top.tapText(employee)
        waitFor("the sheet") { app.top.javaClass.simpleName == "TimeSheetController" }
        return app
    }

    /** Logs in, passes today's news and opens the time card hub. */
    private fun MainActivity.toTimeCard(username: String, password: String): MainActivity {
        logIn(username, password)
        // The news screen appears only when there is news for the day. If it does, finishing it
        // leads on to the main menu.
        waitFor("the news or the main menu", 60_000) { top is NewsController || top.javaClass.simpleName == "MainMenuController" }
        (top as? NewsController)?.finish()
        waitFor("the main menu") { top.javaClass.simpleName == "MainMenuController" }
        top.tapText("TIMECARD")
        waitFor("the time card hub") { top.shows("My Timecard") && top.shows("Timesheets") }
        return this
    }

    /**
     * Walks a view and all its descendants, depth first with the parent before its children.
     */
    private fun View.all(): Sequence<View> = sequenceOf(this) +
            ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).all() } } ?: emptySequence())

    private fun Controller.shows(text: String) = view!!.all().any { it is TextView && it.isShown && it.text.toString() == text }

    /** Taps the shown text, as the nearest view that takes clicks. */
    private fun Controller.tapText(text: String) {
        // first throws if the text isn't shown, since nothing is waited for here; callers wait
        // with shows beforehand. The loop climbs to the nearest ancestor with a click listener,
        // and check fails if the click isn't handled.
        var v: View? = view!!.all().first { it is TextView && it.isShown && it.text.toString() == text }
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        check(v!!.performClick())
        // Gives the screen time to react before the next step.
        pause(300)
    }

    /** Fills in the time picker dialog (hours, minutes "00", a note) and saves it. */
    private fun pickTime(hours: String, note: String, pm: Boolean) {
        // Uses the dialog that the start or end tap just opened. Minutes are always "00".
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(WR.id.hoursEdt).setText(hours)
        dialog.findViewById<EditText>(WR.id.minutesEdt).setText("00")
        // Only a PM time taps pmTv; otherwise the dialog's own setting is kept.
        if (pm) dialog.findViewById<View>(R.id.pmTv).performClick()
        dialog.findViewById<EditText>(R.id.noteEdt).setText(note)
        dialog.findViewById<View>(WR.id.saveBtn).performClick()
        pause(300)
    }

    /** One stroke across the pad, as a finger draws it. */
    private fun sign(pad: View) {
        // All events share t as their down time and are spaced 20 ms apart (0, 20, 40, 60), as a
        // real stroke would be.
        val t = SystemClock.uptimeMillis()
        val (w, h) = pad.width.toFloat() to pad.height.toFloat()
        // Draws down at a quarter of the width, up to a third of the height at the middle, down
        // again at three quarters, then lifts.
        listOf(MotionEvent.ACTION_DOWN to (w / 4 to h / 2), MotionEvent.ACTION_MOVE to (w / 2 to h / 3),
                MotionEvent.ACTION_MOVE to (3 * w / 4 to h / 2), MotionEvent.ACTION_UP to (3 * w / 4 to h / 2))
                .forEachIndexed { i, (action, at) -> pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, action, at.first, at.second, 0)) }
        pause(300)
    }

    /**
     * Waits on wall-clock time through waitFor, with the delay in its label, so asynchronous work
     * can land before the next step.
     */
    private fun pause(ms: Long) {
        val end = System.currentTimeMillis() + ms
        waitFor("$ms ms") { System.currentTimeMillis() > end }
    }
}
