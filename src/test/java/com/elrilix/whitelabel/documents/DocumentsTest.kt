/*
 * Plays the host's part in document downloads and checks the document lists of a project.
 * HostDownloadManager replaces Robolectric's query so the app gets a cursor with status and local
 * URI, with the file placed under the external Download directory. The safety data sheet test
 * follows the app's download request to the backend URL and writes the served bytes where the
 * request points. It then marks the request successful, broadcasts completion and expects a PDF
 * view intent through the app's content provider. The other two tests check that the file cabinet
 * folder and the procedures list show the stored names.
 */
package com.elrilix.whitelabel.documents

import android.app.DownloadManager
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elrilix.backend.BackendServer
import com.elrilix.whitelabel.BackendRule
import com.elrilix.whitelabel.MainActivity
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.logInToMainMenu
import com.elrilix.whitelabel.startApp
import com.elrilix.whitelabel.tapText
import com.elrilix.whitelabel.text
import com.elrilix.whitelabel.top
import com.elrilix.whitelabel.waitFor
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager
import java.io.File

/**
 * The host's DownloadManager as the app reads it: a query cursor that answers isNull (Robolectric's can't), and the
 * public Download dir under external storage, where a device has it (Robolectric puts the two apart).
 */
@Implements(DownloadManager::class)
class HostDownloadManager : ShadowDownloadManager() {
    /**
     * Only the first row's status and local URI are copied, with the URI rewritten to the file
     * stored() gives. An empty result gives an empty cursor with the two columns.
     */
    @Implementation
    public override fun query(query: DownloadManager.Query): Cursor = super.query(query).use { c ->
        MatrixCursor(arrayOf(DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_LOCAL_URI)).apply {
            if (c.moveToFirst()) addRow(arrayOf(c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)),
                    Uri.fromFile(stored(Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)))))))
        }
    }

    companion object {
        /**
         * Only the last path segment of the destination is kept: a destination ending in sheet.pdf
         * maps to sheet.pdf in the Download directory under external storage.
         */
        fun stored(destination: Uri) = File(Environment.getExternalStorageDirectory(), "${Environment.DIRECTORY_DOWNLOADS}/${destination.lastPathSegment}")
    }
}

@RunWith(RobolectricTestRunner::class)
class DocumentsTest {
    // Without today's news the login lands on the main menu.
    @get:Rule val backend = BackendRule { BackendServer.defaultData().apply { add("news", JsonArray()) } }

    /**
     * row names a project menu entry, tapped after login and project selection.
     */
    private fun MainActivity.openProjectRow(row: String) {
        logInToMainMenu()
        tapText("PROJECTS")
        tapText("Harbor View Apartments")
        tapText(row)
    }

    @Test @Config(shadows = [HostDownloadManager::class])
    fun safetyDataSheetIsListedDownloadedAndOpened() {
        val app = startApp()
        app.openProjectRow("SAFETY DATA SHEETS")
        app.tapText("Construction Adhesive PL-400")
        // The hazard line must match exactly, including the double spaces and the trailing space.
        assertEquals("Health: 2  |  Flammability: 3  |  Physical Hazards: 0  |  PPE: G ", app.top.text(R.id.descTextView))

        // The download is the host's part: the app's request is for the sheet's file on the backend.
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // Exactly one request is expected, the one for this sheet.
        waitFor("the download request") { downloads.requestCount == 1 }
        // The shadow's request id is not handed to the test, so the first id from 0 to 9 that has
        // a request is used.
        val id = (0L..9L).first { downloads.getRequest(it) != null }
        val request = shadowOf(downloads.getRequest(id))
        assertEquals(backend.server.baseUrl() + "media/docs/sds-adhesive.pdf", request.uri.toString())

        // The host stores the file where the request says and reports it complete.
        HostDownloadManager.stored(request.destination).apply { parentFile!!.mkdirs() }.writeBytes(backend.server.media(request.uri.toString()))
        // The status is set on the shadow request, which query reads back for the app.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // The id in the broadcast lets the app match the completion to its own request.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))

        var view: Intent? = null
        // Each poll drains started activities and keeps the first VIEW intent, so other started
        // intents are consumed along the way.
        waitFor("the PDF viewer") { view = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }; view != null }
        assertEquals("application/pdf", view!!.type)
        // The viewer gets a content URI from the app's provider rather than the path of the
        // downloaded file.
        assertEquals("content://com.elrilix.woodframing.provider/download/Construction%20Adhesive%20PL-400-1.pdf", view!!.data.toString())
    }

    @Test
    fun fileCabinetFolderListsItsFiles() {
        val app = startApp()
        app.openProjectRow("FILE CABINET")
        app.tapText("Certificates")
        waitFor("the folder's files") { app.top.javaClass.simpleName == "FolderFileListController" }
        // The header shows the folder's name.
        assertEquals("Certificates", app.top.text(R.id.tvHeader))
        // Only one name of a file is stored, its title, and the list shows it.
        waitFor("the folder's files listed") { app.shownTitles() == listOf("first-aid-cert.pdf") }
    }

    @Test
    fun proceduresListTheirNamesAsStored() {
        val app = startApp()
        app.openProjectRow("PROCEDURES")
        // Both procedure names must be listed, in this order.
        waitFor("the procedures listed") { app.shownTitles() == listOf("fall-rescue.pdf", "lockout.pdf") }
    }

    /**
     * Reads the textView of each laid-out row, top to bottom.
     */
    private fun MainActivity.shownTitles() = top.view!!.findViewById<RecyclerView>(R.id.recyclerView).let { rows ->
        (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.textView).text.toString() }
    }
}
