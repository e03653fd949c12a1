package com.elrilix.whitelabel.util

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Time picker listener that hands on the picked time as text in the form the time fields show
 * and parse back ("h:mm a", e.g. "2:05 PM").
 */
class FormattedTimeSetListener(private val onTimeSet: (String) -> Unit) : TimePickerDialog.OnTimeSetListener {

    override fun onTimeSet(view: TimePickerDialog?, hourOfDay: Int, minute: Int, second: Int) {
        val calendar = Calendar.getInstance()
        // Clearing first drops today's date and seconds. The picker's second value is ignored.
        calendar.clear()
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
        calendar.set(Calendar.MINUTE, minute)
        // Locale.US keeps AM/PM in English. For example, hour 14 and minute 5 give "2:05 PM".
        onTimeSet(SimpleDateFormat("h:mm a", Locale.US).format(calendar.time))
    }
}
