/*
 * Runs the whole app under Robolectric against an in-process backend seeded with one incident
 * report, and drives the mobile-forms screens as a user would. The tests cover required-field
 * checks; the date, signature and gallery pickers; the location picker fed by the shadowed
 * geocoder; copying a submitted report and sharing its link; and a quick double tap on a project
 * row. The private helpers chain in a fixed order: toProject passes login, news, main menu and
 * project list, openProject expands the MOBILE FORMS row, and openForm opens one form. Each step
 * waits for the next controller by its simple class name. Assertions read either the top
 * controller's views or the rows the backend server holds, polled with waitFor until the app's
 * sync has posted them.
 */
package com.elrilix.whitelabel.form

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Controller
import com.elrilix.backend.BackendServer
import com.elrilix.whitelabel.BackendRule
import com.elrilix.whitelabel.MainActivity
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.logIn
import com.elrilix.whitelabel.startApp
import com.elrilix.whitelabel.top
import com.elrilix.whitelabel.waitFor
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

/** Mobile forms with their signature, photo and location pickers. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MillLaneGeocoder::class])
class MobileFormsTest {
    /** Old Mill's incident report by Sam Boss, with a map snapshot, a file and a signature, as the server holds it. */
    @get:Rule
    val backend = BackendRule {
        // Rows are added on top of the default data, so the users, projects and forms that the
        // tests log into stay in place.
        BackendServer.defaultData().apply {
            // Parses the JSON text and adds the parsed rows to the named server table.
            fun rows(table: String, json: String) = add(table, JsonParser.parseString(json))
            rows("reports", """[{"id": 1, "date_created": "@now-2h", "form": 2, "project": 3, "user": 2, "client_object_key": "incident-1",
                "deleted": false, "synchronised": true, "application": 1, "fieldmeta": {}, "client": 1}]""")
            // Image 1 is the map snapshot that field 14 points at, and image 2 is the picture
            // behind signature 1. The copy test later checks both paths.
            rows("images", """[{"id": 1, "image": "/media/forms/site-map.png", "user": 2, "is_visible": true, "deleted": false, "client": 1},
                {"id": 2, "image": "/media/news/heat.png", "user": 2, "is_visible": true, "deleted": false, "client": 1}]""")
            rows("files", """[{"id": 1, "name": "scaffold-log.pdf", "file": "/media/docs/lockout.pdf", "user": 2, "deleted": false, "client": 1}]""")
            rows("signatures", """[{"id": 1, "printed_name": "Pat Doe", "image": 2, "user": 2, "deleted": false, "client": 1}]""")
            // mapIndexed numbers the six pairs as report_field ids 1 to 6 of report 1, all with
            // set_id 0. For example, pair 0 becomes {"id": 1, "report": 1, "field": 11, "set_id":
            // 0, "text": "Scaffold collapse", …}.
            rows("report_fields", listOf(11 to "\"text\": \"Scaffold collapse\"", 12 to "\"text\": \"A plank slipped\"", 14 to "\"text\": \"7 Mill Lane\", \"map_snapshot\": 1",
                    16 to "\"files\": [1]", 17 to "\"signatures\": [1]", 26 to "\"text\": \"Pat Doe\"").mapIndexed { i, (field, value) ->
                """{"id": ${i + 1}, "report": 1, "field": $field, "set_id": 0, $value, "date_updated": "@now-2h", "client": 1}"""
            }.joinToString(",", "[", "]"))
        }
    }

    @Test
    fun requiredFieldsBlockFinishedThenTheReportItsFieldsSignatureAndPickedPhotoReachTheBackend() {
        // The form controller is kept in a variable, so later waits can compare app.top with it by
        // identity.
        val app = openForm("cuser", "field-pass-1", "Harbor View", "Daily Site Inspection")
        val form = app.top
        form.rowWith("General").performClick()
        form.rowWith("Inspector notes").findViewById<EditText>(R.id.editText).apply { requestFocus(); setText("Loose guard rail on level 3") }
        form.rowWith("Finished").findViewById<View>(R.id.btnFinished).performClick()
        // Only the notes are filled in at this point, so Finished must refuse. The message is read
        // from the latest dialog while it is still showing.
        assertTrue(shownDialogTexts().contains("All required fields must be filled out before saving."))
        // After this dismissal, shownDialogTexts returns nothing for this dialog, so it cannot
        // satisfy a later check.
        ShadowDialog.getLatestDialog().dismiss()

        form.rowWith("Inspection date").findViewById<View>(R.id.btnAdd).performClick()
        // The date picker is a DialogFragment tagged "date". Pressing its OK without choosing a
        // day saves whatever date it opened with.
        waitFor("the date picker") { app.supportFragmentManager.findFragmentByTag("date") != null }
        (app.supportFragmentManager.findFragmentByTag("date") as DialogFragment).requireView()
                .findViewById<View>(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick()

        form.rowWith("Inspector signature").findViewById<View>(R.id.btnAdd).performClick()
        waitFor("the signature screen") { app.top.javaClass.simpleName == "SignatureController" }
        app.top.view!!.findViewById<EditText>(R.id.etName).setText("Casey Fielder")
        // drawStroke puts ink on the pad, so the signature has an image to save as well as the
        // typed name.
        app.top.view!!.findViewById<View>(R.id.signaturePad).drawStroke()
        shadowOf(app).clickMenuItem(R.id.done)
        // Done pops the signature screen. The same form instance must come back on top, not a new
        // one.
        waitFor("the form again") { app.top === form }

        // The photo picker hands back a picture, as the host's picker would.
        form.rowWith("Site photos").findViewById<View>(R.id.btnAdd).performClick()
        // Choosing the gallery starts a picker activity, which Robolectric records instead of
        // launching. The next line collects that intent and its request code.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.optionGalleryTv).performClick()
        val picker = shadowOf(app).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.action)
        // A real 8×8 PNG is written to the cache directory, so the app gets a decodable image
        // behind the returned file Uri.
        val picture = File(app.cacheDir, "site.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The result goes straight to the form controller with the picker's own request code,
        // standing in for the activity's return.
        form.onActivityResult(picker.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // One item in the photo row's list shows the picture was attached to the field.
        waitFor("the photo on the form") { form.rowWith("Site photos").findViewById<RecyclerView>(com.google.android.material.R.id.container).adapter?.itemCount == 1 }

        form.rowWith("Finished").findViewById<View>(R.id.btnFinished).performClick()
        // With every required field now set, Finished saves the report and the app goes back to
        // the report list.
        waitFor("the report list") { app.top.javaClass.simpleName == "ReportListController" }
        // The sync runs after saving and can take a while, hence the 60 s wait. It needs the typed
        // note, the typed signature name and image rows on the server.
        waitFor("the report, its fields, signature and photo on the backend", 60_000) {
            backend.server.rows("report_fields").any { it.string("text") == "Loose guard rail on level 3" } &&
                    backend.server.rows("signatures").any { it.string("printed_name") == "Casey Fielder" } &&
                    backend.server.rows("images").isNotEmpty()
        }
        // The seeded report is of form 2, so exactly one form-1 report means the new report
        // reached the server once and was not posted twice.
        assertEquals(1, backend.server.rows("reports").count { it["form"].asLong == 1L })
    }

    @Test
    fun aPickedLocationFillsTheAddressField() {
        val app = openForm("super", "field-pass-2", "Old Mill", "Incident Report")
        val form = app.top
        // Granting both location permissions first means the picker opens without asking the user.
        shadowOf(app.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        form.rowWith("Location").findViewById<View>(R.id.btnAdd).performClick()
        waitFor("the location picker") { app.top.javaClass.simpleName == "LocationPickerController" }
        val picker = app.top.view!!
        val map = picker.findViewById<View>(R.id.mapView)
        // A down and an up at the same point 50 ms apart make a single tap on the map view at
        // (100, 100).
        val t = SystemClock.uptimeMillis()
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100f, 100f, 0))
        // MillLaneGeocoder returns two address lines for any point. The picker must show them
        // joined as "7 Mill Lane, Surrey BC".
        waitFor("the tapped address") { picker.findViewById<EditText>(R.id.editText).text.toString() == "7 Mill Lane, Surrey BC" }
        picker.findViewById<View>(R.id.btnDone).performClick()
        waitFor("the form again") { app.top === form }
        // The Location row's texts are only searched for the street, because the row may show it
        // together with other text.
        waitFor("the address in its field") { form.rowWith("Location").texts().any { it.contains("7 Mill Lane") } }
    }

    @Test
    fun aSubmittedReportIsCopiedWithItsMediaAndItsLinkEmailed() {
        // btnEdit opens the project's existing reports rather than the list of forms that
        // btnCreate opens.
        val app = openProject("super", "field-pass-2", "Old Mill", R.id.btnEdit)
        waitFor("the report list") { app.top.javaClass.simpleName == "ReportListController" }
        // The seeded report's row is found by its field-11 text.
        app.top.rowWith("Scaffold collapse").findViewById<View>(R.id.ivCopy).performClick()
        assertTrue(shownDialogTexts().contains("Do you wish to copy this mobile report?"))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yesBtn).performClick()
        waitFor("the copy opened") { app.top.javaClass.simpleName == "FormController" }
        // The copy opens with the original's answers filled in, here field 26's value.
        assertTrue(app.top.rowWith("Witness name").texts().contains("Pat Doe"))
        val server = backend.server
        // The copy is looked up as report 2, the id after the seeded report 1. The result is null
        // until that field row exists on the server.
        fun copyOf(field: Long) = server.rows("report_fields").firstOrNull { it["report"].asLong == 2L && it["field"].asLong == field }
        // A 90 s wait covers the copy's report row and its four fields: the witness name, a map
        // snapshot, one file and one signature.
        waitFor("the copy, its fields and media on the backend", 90_000) {
            server.rows("reports").size == 2 && copyOf(26)?.string("text") == "Pat Doe" &&
                    copyOf(14)?.string("map_snapshot") != null && copyOf(16)?.get("files")?.asJsonArray?.size() == 1 &&
                    copyOf(17)?.get("signatures")?.asJsonArray?.size() == 1
        }
        // single() fails the test unless exactly one row of that table has the id.
        fun row(table: String, id: Long) = server.rows(table).single { it["id"].asLong == id }
        val snapshot = row("images", copyOf(14)!!["map_snapshot"].asLong)
        val file = row("files", copyOf(16)!!["files"].asJsonArray[0].asLong)
        val signature = row("signatures", copyOf(17)!!["signatures"].asJsonArray[0].asLong)
        // New rows on the server, made from the original's items.
        assertTrue(listOf(snapshot, file, signature).none { it["id"].asLong == 1L } && signature["image"].asLong > 2L)
        // The copies keep the originals' stored paths and names. The snapshot keeps site-map.png,
        // the file keeps the lockout.pdf path even though its seeded name differs, and the
        // signature's new image keeps heat.png from image 2.
        assertEquals(listOf("/media/forms/site-map.png", "/media/docs/lockout.pdf", "Pat Doe", "/media/news/heat.png"),
                listOf(snapshot.string("image"), file.string("file"), signature.string("printed_name"), row("images", signature["image"].asLong).string("image")))
        // Clearing the recorded activities makes the next started activity the share intent, not
        // an earlier one such as the picker.
        shadowOf(app).clearNextStartedActivities()
        app.top.rowWith("Send Email").findViewById<View>(R.id.btnEmail).performClick()
        // Until the copy's status is posted the app warns before sharing; the user goes on.
        if (shownDialogTexts().contains("Some data is not synchronized yet. The shared copy may be missing the latest changes.")) {
            // The dialog's button is found by its "OK" label, searched depth first through the
            // window's views.
            ShadowDialog.getLatestDialog().window!!.decorView.withText("OK")!!.performClick()
        }
        val email = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, email.action)
        // last() picks the copy, because its row was added after the seeded report. The shared
        // text must contain the link ending in that copy's client_object_key.
        val key = backend.server.rows("reports").last().string("client_object_key")
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.contains("http://localhost:8765/share/report/$key"))
    }

    @Test
    fun aSecondTapSoonAfterTheFirstLeavesTheProjectRowClosed() {
        val formsRow = toProject("super", "field-pass-2", "Old Mill").top.rowWith("MOBILE FORMS")
        // The second tap comes before the buttons' fade-in has begun.
        formsRow.findViewById<View>(R.id.textView).performClick()
        formsRow.findViewById<View>(R.id.textView).performClick()
        // Running the main looper one second forward lets any pending fade-in play out. A hidden
        // btnCreate afterwards means the two taps left the row collapsed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(formsRow.findViewById<View>(R.id.btnCreate).isShown)
    }

    /**
     * Goes to the project, opens its new-form list with btnCreate, and opens the form whose row
     * shows formName.
     */
    private fun openForm(user: String, password: String, project: String, formName: String): MainActivity {
        val app = openProject(user, password, project, R.id.btnCreate)
        waitFor("form list") { app.top.javaClass.simpleName == "FormListController" }
        app.top.rowWith(formName).performClick()
        waitFor("form") { app.top.javaClass.simpleName == "FormController" }
        return app
    }

    /** Logs in and taps the project's MOBILE FORMS button [button]. */
    private fun openProject(user: String, password: String, project: String, button: Int): MainActivity {
        val app = toProject(user, password, project)
        val formsRow = app.top.rowWith("MOBILE FORMS")
        formsRow.findViewById<View>(R.id.textView).performClick()
        // The buttons appear only once the row has expanded, so the tap waits until the chosen
        // button is shown.
        waitFor("expanded") { formsRow.findViewById<View>(button).isShown }
        formsRow.findViewById<View>(button).performClick()
        return app
    }

    /**
     * Each screen is identified by its controller's simple class name, and the news screen has to
     * be passed with Done before the main menu appears.
     */
    private fun toProject(user: String, password: String, project: String): MainActivity {
        val app = startApp()
        app.logIn(user, password)
        // Login is followed by the first sync, so the news screen can take up to 60 s to appear.
        waitFor("news", 60_000) { app.top.javaClass.simpleName == "NewsController" }
        shadowOf(app).clickMenuItem(R.id.done)
        waitFor("main menu") { app.top.javaClass.simpleName == "MainMenuController" }
        app.top.rowWith("PROJECTS").performClick()
        waitFor("project list") { app.top.javaClass.simpleName == "ProjectListController" }
        app.top.rowWith(project).performClick()
        waitFor("project") { app.top.javaClass.simpleName == "ProjectController" }
        return app
    }
}

private fun com.google.gson.JsonObject.string(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString

/**
 * Collects text depth first in child order. EditText and Button are TextViews, so typed values and
 * button labels count too.
 */
private fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/**
 * Returns the first view, depth first, whose whole text equals the given text, or null when none
 * matches.
 */
private fun View.withText(text: String): View? =
        if (this is TextView && this.text.toString() == text) this
        else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).withText(text) } }

private fun shownDialogTexts(): List<String> {
    // An empty list means no dialog has been created yet, so checks made before any dialog simply
    // see nothing.
    val dialog: Dialog = ShadowDialog.getLatestDialog() ?: return emptyList()
    return if (dialog.isShowing) dialog.window!!.decorView.texts() else emptyList()
}

private fun View.drawStroke() {
    val t = SystemClock.uptimeMillis()
    // Four events 20 ms apart trace a diagonal from (20, 10) through (60, 30) and (100, 50) to
    // (140, 70), because y is half of x.
    listOf(MotionEvent.ACTION_DOWN to 20f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 100f, MotionEvent.ACTION_UP to 140f)
            .forEachIndexed { i, (action, x) -> dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x, x / 2, 0)) }
}

/** Scrolls the screen's list to the first row showing [text] and returns that row. */
internal fun Controller.rowWith(text: String): View {
    val list = view!!.findViewById<RecyclerView>(R.id.recyclerView)
    // Waits until the list has an adapter holding at least one row, because rows load after the
    // screen opens.
    waitFor("rows") { list.adapter != null && list.adapter!!.itemCount > 0 }
    // Rows are checked by adapter position from 0, so the first row that matches wins even if
    // later rows also contain the text.
    for (i in 0 until list.adapter!!.itemCount) {
        // Asked again until the row shows: a layout pass can drop a pending scroll position.
        waitFor("row $i") { list.findViewHolderForAdapterPosition(i) != null || false.also { list.scrollToPosition(i) } }
        val row = list.findViewHolderForAdapterPosition(i)!!.itemView
        if (row.texts().any { it.contains(text) }) return row
    }
    // Throwing AssertionError fails the calling test with the text that was not found.
    throw AssertionError("no row shows $text")
}

/** The device's geocoder: every point lies on Mill Lane. */
@Implements(Geocoder::class)
class MillLaneGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.US).apply { setAddressLine(0, "7 Mill Lane"); setAddressLine(1, "Surrey BC") })
}
