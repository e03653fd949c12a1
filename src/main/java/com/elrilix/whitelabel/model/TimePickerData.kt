/*
 * Carries picked hours and minutes as text, plus optional hourTime and note.
 */
package com.elrilix.whitelabel.model

data class TimePickerData(
    val hours: String,
    val minutes: String,
    val hourTime : HourTime?,
    val note : String?,
)
