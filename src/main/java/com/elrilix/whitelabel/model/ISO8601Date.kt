/*
 * Extends java.util.Date and converts dates to and from a six-digit-fraction ISO string. The full
 * format is held per thread, so each thread builds its own MicrosecondDateFormat. Each of the
 * other formatters is one shared SimpleDateFormat, and the UTC and weekday helpers set its time
 * zone right before each use.
 */
package com.elrilix.whitelabel.model

import java.text.DateFormat
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ISO8601Date : java.util.Date {

    constructor() : super()

    constructor(date: java.util.Date) : super(date.time)

    constructor(time: Long) : super(time)

    fun toSimpleString(): String {
        // simpleDateFormat's zone is never set, so this formats in the JVM default zone.
        return simpleDateFormat.format(time)
    }

    override fun toString(): String {
        // Output ends with the milliseconds, a literal "000" and the default zone's offset.
        return dateFormat.format(time)
    }

    companion object {
        private val dateFormatThreadLocal = object : ThreadLocal<DateFormat>() {
            override fun initialValue(): SimpleDateFormat {
                // The six fraction digits are microseconds, as the backend sends them.
                return MicrosecondDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'Z")
            }
        }

        private val simpleDateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.US)
        private val simpleDayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val dateFormatThreadLocalWithoutTimeZone = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'", Locale.US)
        val dayFormat = SimpleDateFormat("EEEE", Locale.US)
        private val simpleTimeFormat = SimpleDateFormat("hh:mm a", Locale.US)

        val dateFormat: DateFormat
            get() {
                return dateFormatThreadLocal.get()!!
            }

        fun format(time: Long?): String? {
            if (time == null) {
                return null
            }
            return dateFormat.format(time)
        }

        fun formatWithoutTimezone(time: Long?): String? {
            if (time == null) {
                return null
            }
            // Formats in UTC and appends a literal "+0000" in place of the offset.
            dateFormatThreadLocalWithoutTimeZone.timeZone = TimeZone.getTimeZone("UTC")
            return dateFormatThreadLocalWithoutTimeZone.format(time) + "+0000"
        }

        fun formatDayWithTimezone(time: Long?, timeZone : String): String? {
            if (time == null) {
                return null
            }
            // A weekday name such as "Monday" comes out for the given zone. An unknown ID falls
            // back to GMT.
            dayFormat.timeZone = TimeZone.getTimeZone(timeZone)
            return dayFormat.format(time)
        }

        fun formatDayInUTC(time: Long?): String? {
            if(time == null) {
                return null
            }
            simpleDayFormat.timeZone = TimeZone.getTimeZone("UTC")
            return simpleDayFormat.format(time)
        }

        fun formatMetadataNow(): String {
            return dateFormat.format(java.util.Date().time)
        }

        fun formatMetadata(date: Long): String {
            return dateFormat.format(date)
        }

        fun parseMetadata(dateString: String): Long {
            // A string that doesn't match the full pattern throws ParseException.
            return dateFormat.parse(dateString)!!.time
        }

        fun fromString(string: String?): ISO8601Date? {
            if (string == null) {
                return null
            }
            return ISO8601Date(dateFormat.parse(string))
        }
    }

}

/**
 * Writes the milliseconds followed by "000"; reads a six-digit fraction as microseconds, keeping
 * the milliseconds, so "10:15:30.123456" is read as 10:15:30.123.
 */
private class MicrosecondDateFormat(pattern: String) : SimpleDateFormat(pattern, Locale.US) {
    private val reader = SimpleDateFormat(pattern.replace(".SSS'000'", ".SSS"), Locale.US)

    override fun parse(source: String, pos: ParsePosition): Date? {
        // Copies this format's zone onto the reader, although an offset in the text still decides
        // the instant.
        reader.timeZone = timeZone
        // Drops the three digits after the dot and first three digits, so ".123456+0000" becomes
        // ".123+0000". pos then indexes the shortened string.
        return reader.parse(source.replaceFirst(Regex("(?<=\\.\\d{3})\\d{3}"), ""), pos)
    }
}
