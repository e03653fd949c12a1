/*
 * Date subclass whose one helper turns epoch millis into a two-line time-and-date label, using a
 * formatter kept per thread.
 */
package com.elrilix.whitelabel.model

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateTimeOfflineSyncItem : Date {
    companion object {
        val dateFormatThreadLocal: ThreadLocal<DateFormat> = object : ThreadLocal<DateFormat>() {
            override fun initialValue(): SimpleDateFormat {
                // The text is "h:mm a", then a newline, then MM/dd/yyyy, so the time sits above
                // the date when shown.
                return SimpleDateFormat("h:mm a\nMM/dd/yyyy", Locale.US)
            }
        }

        val dateFormat: DateFormat
            get() = dateFormatThreadLocal.get()!!

        /**
         * Null gives null, and any other value is formatted in the JVM default time zone.
         */
        fun format(time: Long?): String? {
            return if (time == null) null else dateFormat.format(time)
        }
    }

    constructor() : super()

    constructor(date: Date) : super(date.time)

    constructor(time: Long) : super(time)
}
