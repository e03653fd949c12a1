/*
 * Starts the app under Robolectric against a BackendRule server and logs in as a field user. It
 * waits for the first news item, moves to the second with the Next menu action and leaves with
 * Done. It then queries the app's local database. The titles are checked in order, heat stress
 * first and harness tags second.
 */
package com.elrilix.whitelabel.account

import com.elrilix.whitelabel.BackendRule
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.NewsController
import com.elrilix.whitelabel.db.NewsTable
import com.elrilix.whitelabel.logIn
import com.elrilix.whitelabel.model.SafetyTopic
import com.elrilix.whitelabel.startApp
import com.elrilix.whitelabel.text
import com.elrilix.whitelabel.top
import com.elrilix.whitelabel.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** After the first load today's news shows, immediate first; Next and Done mark each item viewed. */
@RunWith(RobolectricTestRunner::class)
class NewsTest {
    // The harness tags item has no end date: it is news of today too.
    @get:Rule
    val backend = BackendRule()

    @Test
    fun todaysNewsShowsAfterTheLoad() {
        val activity = startApp()
        activity.logIn("cuser", "field-pass-1")
        // The first login runs a full sync, so this wait allows 60 s. It also requires an attached
        // view, because the title is read from that view.
        waitFor("the news", 60_000) { activity.top is NewsController && activity.top.view != null }
        assertEquals("Heat stress week", activity.top.text(R.id.tvTitle))

        shadowOf(activity).clickMenuItem(R.id.next)
        // A backstack of two means the second item was pushed on top of the first, so the title
        // read next belongs to the pushed controller.
        waitFor("the next item") { activity.router.backstackSize == 2 && activity.top.view != null }
        assertEquals("New harness inspection tags", activity.top.text(R.id.tvTitle))
        shadowOf(activity).clickMenuItem(R.id.done)
        waitFor("the main menu") { activity.top.javaClass.simpleName == "MainMenuController" }
        // This asks the local table directly, so an empty list shows that neither item is still
        // unviewed, whatever the screen shows.
        assertEquals(emptyList<SafetyTopic>(), activity.db.get().listOfObjects(SafetyTopic::class.java)
                .withQuery(NewsTable.UNVIEWED_TODAY_QUERY).prepare().executeAsBlocking())
    }
}
