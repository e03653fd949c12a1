/*
 * Exercises links to external reports and the QR scanner. A link is delivered as the system would
 * deliver it: a VIEW intent is resolved against the manifest, the resolved activity runs, and
 * MainActivity starts from the intent it forwards. With a user already logged in, the link builds
 * the route down to the linked form. Without one, the link goes to the browser and the app stays
 * on login. In both link cases the deep link ends up no longer marked active. A scanned code that
 * is not a link brings up a refusal dialog.
 */
package com.elrilix.whitelabel.deeplink

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.SurfaceView
import android.widget.TextView
import com.elrilix.backend.BackendServer
import com.elrilix.whitelabel.App
import com.elrilix.whitelabel.BackendRule
import com.elrilix.whitelabel.MainActivity
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.logInToMainMenu
import com.elrilix.whitelabel.top
import com.elrilix.whitelabel.waitFor
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.barcode.Barcode
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Links to external reports (from a browser or a scanned QR code) and the QR scanner. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    // No news of today, so each load ends on the main menu.
    @get:Rule val backend = BackendRule { BackendServer.defaultData().apply { add("news", JsonArray()) } }
    /**
     * The deep-link state checked in the tests is reached through the application's syncManager.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    // external_reports row 1 of the bundled data: form 1 of project 1.
    private val link = "http://localhost:8765/external_reports/maple-inspection-qr/?application_bundle_id=com.elrilix.woodframing"

    /** A tapped link as the system delivers it: to the activity the manifest's filter names, which starts MainActivity. */
    private fun openLink(): MainActivity {
        // BROWSABLE is added because link filters reachable from a browser declare that category,
        // and resolution has to match it.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        // resolveActivity gives null when no filter matches, so the !! fails the test if the
        // manifest has no matching activity.
        val target = app.packageManager.resolveActivity(view, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val trampoline = Robolectric.buildActivity(Class.forName(target) as Class<Activity>, view).setup().get()
        // The resolved activity only forwards the intent, so it must already be finishing once
        // setup returns.
        assert(trampoline.isFinishing)
        // The intent the resolved activity started is the one MainActivity is built with.
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(trampoline).nextStartedActivity).setup().get()
    }

    @Test
    fun linkToAnExternalReportOpensItsFormUnderTheMainMenu() {
        // A first activity logs in and is torn down, so the stored login is what the link meets in
        // a fresh MainActivity.
        Robolectric.buildActivity(MainActivity::class.java).setup().apply { get().logInToMainMenu() }.pause().stop().destroy()

        val activity = openLink()
        waitFor("the linked form") { activity.top.javaClass.simpleName == "FormController" }
        // The whole route is stacked under the form, so pressing back climbs through form list,
        // project and project list to the main menu.
        assertEquals(listOf("MainMenuController", "ProjectListController", "ProjectController", "FormListController", "FormController"),
                activity.router.backstack.map { it.controller().javaClass.simpleName })
        assertFalse(app.syncManager.accountManager.deepLinkManager.isActiveDeepLink)
    }

    @Test
    fun withoutAUserTheLinkGoesToTheBrowser() {
        val activity = openLink()
        // peek leaves the intent queued so the next line can take it.
        waitFor("the browser") { shadowOf(activity).peekNextStartedActivity() != null }
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, link), listOf(browser.action, browser.dataString))
        assertEquals("LoginController", activity.top.javaClass.simpleName)
        assertFalse(app.syncManager.accountManager.deepLinkManager.isActiveDeepLink)
    }

    @Test
    fun scannedCodeThatIsNotALinkIsRefused() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.logInToMainMenu()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The permissions are granted first so the menu item opens the scanner.
        shadowOf(activity).clickMenuItem(R.id.qr_code)
        waitFor("the scanner") { activity.top.javaClass.simpleName == "QRCameraController" }
        // The preview surface comes up, which starts the camera source.
        val surface = activity.top.view!!.findViewById<SurfaceView>(R.id.surfaceView)
        // Each registered callback is called by hand with the view's own holder.
        shadowOf(surface).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(surface.holder) }

        // A plain-text QR code, not a URL, is fed to the running camera source.
        assertEquals(1, CameraSource.scan(Barcode(Barcode.QR_CODE, "PALLET-0042")))
        // The app's attention dialog shows its message in its own layout.
        waitFor("the refusal") {
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.messageTv)?.text == app.getString(R.string.invalid_qr)
        }
    }
}
