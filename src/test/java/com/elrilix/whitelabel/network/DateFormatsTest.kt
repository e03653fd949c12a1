/*
 * Checks that the Gson from NetworkModule reads and writes ISO8601Date and DateOnlyDate in the
 * app's formats.
 */
package com.elrilix.whitelabel.network

import com.elrilix.whitelabel.dagger.NetworkModule
import com.elrilix.whitelabel.model.DateOnlyDate
import com.elrilix.whitelabel.model.ISO8601Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DateFormatsTest {
    private val gson = NetworkModule().provideGson()

    @Test
    fun readsAndWritesTheAppDateFormats() {
        // the six fraction digits are microseconds, as the backend sends them; a "Z" offset is read as UTC
        val read = gson.fromJson("\"2024-03-05T14:22:10.123456-0500\"", ISO8601Date::class.java)
        // 14:22:10.123456 at -0500 is 19:22:10.123 UTC on 2024-03-05. That is 1709596800 s for the
        // day plus 69730 s, and the last three digits of the microseconds are dropped.
        assertEquals(1709666530123L, read.time)
        assertEquals(1709648530000L, gson.fromJson("\"2024-03-05T14:22:10.000000Z\"", ISO8601Date::class.java).time)
        val written = gson.toJson(read)
        // Output uses the local offset, so only the fraction is pinned, written as .123000; the
        // offset may be any ±hhmm.
        assertTrue(written, Regex("\"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.123000[+-]\\d{4}\"").matches(written))
        assertEquals(read.time, gson.fromJson(written, ISO8601Date::class.java).time)

        // MM/dd/yyyy dates must come back out unchanged.
        assertEquals("\"03/05/2024\"", gson.toJson(gson.fromJson("\"03/05/2024\"", DateOnlyDate::class.java)))
    }
}
