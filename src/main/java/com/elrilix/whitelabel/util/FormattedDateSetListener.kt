package com.elrilix.whitelabel.util

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Date picker listener that hands on the picked day as text in the app's date format
 * ("MM/dd/yyyy", as DateOnlyDate), the form the date fields and filters parse back.
 */
class FormattedDateSetListener(private val onDateSet: (String) -> Unit) : DatePickerDialog.OnDateSetListener {

    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val calendar = Calendar.getInstance()
        // Clearing first leaves time and other fields at zero, so only the picked day shows.
        calendar.clear()
        // monthOfYear is zero-based like Calendar's, so (2024, 0, 5) formats as 01/05/2024.
        calendar.set(year, monthOfYear, dayOfMonth)
        onDateSet(SimpleDateFormat("MM/dd/yyyy", Locale.US).format(calendar.time))
    }
}
