/*
 * Subclasses Date so it can be built from now, another Date or epoch millis, and bundles static
 * helpers that turn millis into text in several date patterns and turn text back into Date. The
 * MM/dd/yyyy formatter is kept per thread, and the UTC variants clone it, while the other pattern
 * formatters are single shared instances. getRange builds Monday-based week bounds through a
 * Calendar.
 */
package com.elrilix.whitelabel.model

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateOnlyDate : Date {
    companion object {
        /**
         * Each thread gets its own MM/dd/yyyy formatter, created on that thread's first get().
         */
        val dateFormatThreadLocal: ThreadLocal<DateFormat> = object : ThreadLocal<DateFormat>() {
            override fun initialValue(): SimpleDateFormat {
                return SimpleDateFormat("MM/dd/yyyy", Locale.US)
            }
        }

        val dateFormat: DateFormat
            get() = dateFormatThreadLocal.get()!!
        val dateFormat2 = SimpleDateFormat("MMM dd, yyyy", Locale.US)
        val dateFormat3 = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val dateFormatWithDay = SimpleDateFormat("EEE, MMM d, yyyy", Locale.US)

        /**
         * Writes the time in the formatter's zone, which is the JVM default unless changed; null
         * time gives null.
         */
        fun format(time: Long?): String? {
            return if (time == null) null else dateFormat.format(time)
        }

        fun formatInUTC(time: Long?): String? {
            return if (time == null) null else {
                // This uses a UTC copy of the thread's formatter, so later format and
                // parse calls on that thread keep their own time zone.
                val utcFormat = dateFormat.clone() as DateFormat
                utcFormat.timeZone = TimeZone.getTimeZone("UTC")
                utcFormat.format(time)
            }
        }

        fun format2(time: Long?): String? {
            return if (time == null) null else dateFormat2.format(time)
        }

        fun format3(time: Long?): String? {
            return if (time == null) null else dateFormat3.format(time)
        }

        fun formatDateWithDay(time: Long?): String? {
            return if (time == null) null else dateFormatWithDay.format(time)
        }

        /**
         * Null text gives the current time rather than null, and text that does not fit MM/dd/yyyy
         * makes parse throw ParseException.
         */
        fun format(time: String?): Date {
            return if (time == null) Date() else dateFormat.parse(time)
        }

        /**
         * Reads the text as midnight UTC, so the epoch millis it returns are the same whatever the
         * device's zone is.
         */
        fun formatInUTC(time: String?): Date {
            return if (time == null) Date() else {
                val utcFormat = dateFormat.clone() as DateFormat
                utcFormat.timeZone = TimeZone.getTimeZone("UTC")
                utcFormat.parse(time)
            }
        }

        /**
         * The annotation lets Java callers catch ParseException; in Kotlin it stays unchecked,
         * just as it does for the other parse helpers.
         */
        @Throws(ParseException::class)
        fun format3(time: String?): Date {
            // Reads the yyyy-MM-dd text that format3(Long) writes.
            return if (time == null) Date() else dateFormat3.parse(time)
        }

        /**
         * Rewrites MM/dd/yyyy text into the MMM dd, yyyy pattern. Null input gives an empty string
         * here, while format2 returns null for a null time.
         */
        fun formatTextToDateFormat2(time: String?): String? {
            if (time == null)
                return ""
            val temp: Date? = dateFormat.parse(time)
            return if (temp == null)
                null
            else
                dateFormat2.format(temp.time)
        }

        /**
         * The Calendar uses the default zone and locale, so the week it works in follows that
         * locale's first weekday.
         */
        private fun toCalendar(date: Date): Calendar {
            val cal = Calendar.getInstance()
            cal.time = date
            return cal
        }

        /**
         * rangeType is meant to be Calendar.DAY_OF_WEEK, where MONDAY is 2 and SATURDAY is 7. Both
         * ends keep the input's time of day, so "to" is the Sunday after "from", six days later.
         */
        fun getRange(date: Date, rangeType: Int): Pair<Date, Date> {
            // With a day-of-week field: from Monday up to the day after Saturday
            val cal = toCalendar(date)
            cal.set(rangeType, Calendar.MONDAY)
            val from = cal.time
            cal.set(rangeType, Calendar.SATURDAY)
            // add rolls over into the next month or year when needed, which set alone would not
            // do.
            cal.add(Calendar.DATE, 1)
            val to = cal.time
            return Pair<Date, Date>(from, to)
        }
    }

    /**
     * The no-arg form is the current time, and the other two take their epoch millis from the
     * argument.
     */
    constructor() : super()

    constructor(date: Date) : super(date.time)

    constructor(time: Long) : super(time)
}
