/*
 * Checks that a build below the backend's min_build is stopped at launch by an update dialog. The
 * positive button must then open the store page for the app's package.
 */
package com.elrilix.whitelabel.account

import android.content.DialogInterface
import android.content.Intent
import com.elrilix.backend.BackendServer
import com.elrilix.whitelabel.BackendRule
import com.elrilix.whitelabel.shownDialogMessage
import com.elrilix.whitelabel.startApp
import com.elrilix.whitelabel.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The login screen asks the replacement's app_update route; a build below min_build gets the update dialog. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule
    val backend = BackendRule { BackendServer.defaultData().apply { getAsJsonArray("applications")[0].asJsonObject.addProperty("min_build", 200) } }

    @Test
    fun anOutdatedBuildIsAskedToUpdateBeforeLogin() {
        val activity = startApp()
        waitFor("the update dialog") { shownDialogMessage() == "This version is no longer supported. Please update the app." }
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var store: Intent? = null
        // nextStartedActivity returns each started intent once, so the test polls until one
        // appears.
        waitFor("the store page") { store = shadowOf(activity).nextStartedActivity; store != null }
        assertEquals("market://details?id=com.elrilix.woodframing", store!!.dataString)
    }
}
