/*
 * Checks the support screen: the Call and Email buttons and the FAQ page. openSupport starts the
 * app, logs in, clears any dialog and opens SUPPORT from the menu. Call and email are checked as
 * the intents the activity starts, taken from Robolectric's queue of started activities. The FAQ
 * is checked as the URL its WebView last loaded.
 */
package com.elrilix.whitelabel.support

import android.content.Intent
import android.webkit.WebView
import com.elrilix.backend.BackendServer
import com.elrilix.whitelabel.BackendRule
import com.elrilix.whitelabel.MainActivity
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.click
import com.elrilix.whitelabel.logInToMainMenu
import com.elrilix.whitelabel.openMenuItem
import com.elrilix.whitelabel.startApp
import com.elrilix.whitelabel.top
import com.elrilix.whitelabel.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Contact support, FAQ. */
@RunWith(RobolectricTestRunner::class)
class SupportTest {
    /**
     * Serves the default data with its "news" entry removed.
     */
    @get:Rule
    val backend = BackendRule { BackendServer.defaultData().apply { remove("news") } }

    private fun openSupport(): MainActivity {
        val activity = startApp()
        activity.logInToMainMenu()
        // A dialog left over from login would cover the menu. The latest one, if there is any, is
        // dismissed before SUPPORT is opened.
        ShadowDialog.getLatestDialog()?.dismiss()
        activity.openMenuItem("SUPPORT")
        waitFor("support") { activity.top.javaClass.simpleName == "SupportController" }
        return activity
    }

    @Test
    fun callAndEmailCarryTheConfiguredNumberAndAddress() {
        val activity = openSupport()
        activity.top.click(R.id.btnCall)
        val call = waitForStarted(activity)
        assertEquals(Intent.ACTION_DIAL, call.action)
        // schemeSpecificPart of the dial URI is the bare number, which must match the configured
        // string resource.
        assertEquals(activity.getString(R.string.support_phone_number), call.data!!.schemeSpecificPart)

        activity.top.click(R.id.btnEmail)
        // The started intent may be a chooser that carries the real email intent in EXTRA_INTENT.
        // That inner intent is used when present; otherwise the started intent is read directly.
        val email = waitForStarted(activity).let { it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: it }
        assertEquals(listOf(activity.getString(R.string.support_email_address)), email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("Support Request", email.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun theFaqPageOpens() {
        val activity = openSupport()
        activity.top.click(R.id.btnFaq)
        waitFor("the FAQ") { activity.top.javaClass.simpleName == "FAQController" }
        val web = activity.top.view!!.findViewById<WebView>(R.id.webView)
        assertEquals("file:///android_asset/www/AppFAQ.html", shadowOf(web).lastLoadedUrl)
    }

    /**
     * nextStartedActivity pops the shadow's queue, so each call yields the next intent in order.
     * The email check therefore can't see the dial intent again.
     */
    private fun waitForStarted(activity: MainActivity): Intent {
        var started: Intent? = null
        waitFor("a started activity") { started = shadowOf(activity).nextStartedActivity; started != null }
        return started!!
    }
}
