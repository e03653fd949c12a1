/*
 * Drives the app against the local backend to the analytics screen and checks the count shown for
 * each period. It checks observations first, then open issues after the chart spinner is switched.
 * Each row is read as the digits of its footer joined to its centre text.
 */
package com.elrilix.whitelabel.analytics

import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elrilix.whitelabel.*
import com.elrilix.whitelabel.observation.*
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    @get:Rule val backend = BackendRule()

    /** The bundled observations are 2, 3 and 20 days old; the one open issue is 2 days old. */
    @Test
    fun countsFollowTheLocalData() {
        val activity = startApp()
        activity.toMainMenu()
        activity.top.clickText("ANALYTICS")
        // Observations 2, 3 and 20 days old give 2 in the 7- and 14-day rows and 3 in the 30- and
        // 60-day rows.
        waitFor("the observation counts") { activity.counts() == "7:2 14:2 30:3 60:3" }
        // Position 1 of the chart spinner switches the rows to open issues.
        activity.top.view!!.findViewById<Spinner>(R.id.spnChart).setSelection(1)
        waitFor("the open issue counts") { activity.counts() == "7:1 14:1 30:1 60:1" }
    }

    /**
     * A footer whose digits are 7 and a centre text of 2 give "7:2", so the other characters of a
     * label don't affect the result.
     */
    private fun MainActivity.counts(): String = top.view!!.findViewById<RecyclerView>(R.id.recyclerView).descendantRows().joinToString(" ") { row ->
        row.findViewById<TextView>(R.id.tvFooter).text.filter { it.isDigit() }.toString() + ":" + row.findViewById<TextView>(R.id.tvCenter).text.trim()
    }

    /**
     * Only the rows laid out as children are read, so every period row has to be on screen for the
     * match.
     */
    private fun RecyclerView.descendantRows() = (0 until childCount).map { getChildAt(it) }
}
