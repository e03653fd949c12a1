/*
 * Converts between epoch-millisecond timestamps, time-picker fields (12-hour strings plus AM/PM),
 * second counts and "Xh Ym" labels. The picker conversions work in UTC, so formatTimePickerToTime
 * and timeToTimePickerData map the same wall-clock time to and from a date, while the add helpers
 * use the device's default zone. changeTimeToCurrentTimeZone shifts a Date by a named zone's
 * offset, and dateToBaseTimeZone chains it with toZeroSeconds.
 */
package com.elrilix.whitelabel.util

import com.elrilix.whitelabel.model.HourTime
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.TimePickerData
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToInt

object TimeUtils {
  /**
   * One formatter is shared by every formatTime call, which sets its zone to UTC each time, so
   * epoch 0 gives "12:00 AM".
   */
  private val simpleTimeFormat = SimpleDateFormat("hh:mm a", Locale.US)

  fun formatTime(time: Long?) =
      time?.let { simpleTimeFormat.apply { timeZone = TimeZone.getTimeZone("UTC") }.format(it) }

  fun formatTimePickerToTime(
      originalTime: Long?,
      timePickerData: TimePickerData?,
      dateOfCurrentDate: Long
  ): Long? = timePickerData?.run {
    // Calendar.HOUR runs 0–11, so the picker's "12" becomes 0; with AM_PM this makes 12 AM
    // midnight and 12 PM noon. Non-numeric fields throw NumberFormatException.
    val hours = Integer.parseInt(hours).let { if (it == 12) 0 else it }
    val minutes = Integer.parseInt(minutes)
    val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
      // Starting from the given date changes only hour and minute; its seconds and milliseconds
      // are kept.
      time = Date(dateOfCurrentDate)
      set(Calendar.HOUR, hours)
      set(Calendar.MINUTE, minutes)
      set(Calendar.AM_PM, if (hourTime == HourTime.AM) Calendar.AM else Calendar.PM)
    }
    calendar.time.time
  }
  /**
   * Value is in seconds. For example, 5430 gives "1h 30m", 3600 gives "1h" and 1800 gives "30m",
   * as a day's total reads. Anything under 60 returns "0s".
   */
  fun convertFloatToHoursAndMinutes(value: Float?): String {
    val value = value ?: return "0s"
    val minutes = (value % 3600 / 60).toInt()
    val hours = (value / 3600).toInt()
    val hoursStr =  if(hours > 0) "${hours}h" else ""
    val minutesStr =  if(minutes > 0) "${minutes}m" else ""

    if(minutesStr.isEmpty() && hoursStr.isEmpty()) {
      return "0s"
    }

    // The trim removes the space left when the hours or minutes part is empty.
    return "$hoursStr $minutesStr".trim()
  }

  /**
   * Uses the same split as convertFloatToHoursAndMinutes, but returns numbers and drops leftover
   * seconds, e.g. 3659 gives (1, 0).
   */
  fun convertFloatToHoursAndMinutesValues(value: Float?): Pair<Int, Int>? {
    if (value == null) return null
    val minutes = (value % 3600 / 60).toInt()
    val hours = (value / 3600).toInt()
    return Pair(hours, minutes)
  }

  fun convertHoursAndMinutesToFloat(hours: Int?, minutes: Int?): Float? {
    if (hours == null || minutes == null) return null
    // Reverses convertFloatToHoursAndMinutesValues into seconds, e.g. (1, 30) gives 5400.
    return (hours * 3600 + minutes * 60).toFloat()
  }

  fun getDifferenceBetweenDatesInString(date1: Long, date2: Long, date3: Long = 0): String {
    val diff = abs(date1 - date2 - date3)
    var hours =  diff / 3600000.0
    // A fraction of at least 0.99 hour rounds up, so 7,190,000 ms (1.997 h) shows "2h" instead of
    // "1h 60m".
    if (hours - hours.toInt() >= 0.99) {
      hours = hours.roundToInt().toDouble()
    }
    // The % 60 turns a minute count that rounds to 60 into 0; 5,400,000 ms is 1.5 h and gives "1h
    // 30m".
    val minutes =  ((hours - hours.toInt()) * 60).roundToInt() % 60

    return when {
      hours.toInt() > 0 && minutes > 0 -> "${hours.toInt()}h ${minutes}m"
      hours.toInt() > 0 -> "${hours.toInt()}h"
      // Under an hour, a span that rounds to zero minutes, such as 20,000 ms, gives "0m".
      diff < 3600000 -> "${minutes}m"
      else -> ""
    }
  }


  fun getDifferenceBetweenDatesInHourAndMinutes(date1: Long, date2: Long): Pair<Int, Int>{
    val diff = date1 - date2
    // Integer division drops seconds, and hours wrap at 24, so 25h 5m gives (1, 5). A negative
    // part, when date1 is before date2, is clamped to 0.
    val minutes =  diff / 60000 % 60
    val hours =  diff / 3600000 % 24
    return Pair(if(hours >= 0) hours.toInt() else 0, if(minutes >= 0) minutes.toInt() else 0)
  }

  fun addHoursAndMinutesToTime(time: Long, timePickerData: TimePickerData?): Long = timePickerData?.run {
    // Null picker data returns time unchanged. Non-numeric fields throw NumberFormatException.
    Calendar.getInstance().apply {
      this.time = Date(time)
      add(Calendar.HOUR, Integer.parseInt(hours))
      add(Calendar.MINUTE, Integer.parseInt(minutes))
    }.time.time
  } ?: time

  fun addDaysToTime(time: Long, amountOfDays: Int): Long = Calendar.getInstance().apply {
    this.time = Date(time)
    // Adding DATE keeps the local wall-clock time, so a day that crosses a DST change can be 23 or
    // 25 hours long.
    add(Calendar.DATE, amountOfDays)
  }.time.time

  fun timeToTimePickerData(time: Long?): TimePickerData? = time?.let {
    val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
      this.time = Date(time)
    }
    // Calendar.HOUR gives 0 for noon and midnight, so the string is "0" rather than "12";
    // formatTimePickerToTime reads that back correctly. AM/PM comes from formatting in UTC.
    var hours = calendar.get(Calendar.HOUR)
    val minutes = calendar.get(Calendar.MINUTE)

    val hoursString = calendar.get(Calendar.HOUR).toString()
    val minutesString = calendar.get(Calendar.MINUTE).toString()
    val amPMString = SimpleDateFormat("a", Locale.US).apply{
      timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date(time)).lowercase()
    val hourTime = if (amPMString == HourTime.AM.name.lowercase()) HourTime.AM else {
      HourTime.PM
    }

    TimePickerData(hoursString, minutesString, hourTime, "")
  }

  /**
   * An open meal break with no mealOut is measured up to endTime.
   */
  fun calculateMealDuration(mealIn: Long?, mealOut: Long?, endTime: Long?): Pair<Int, Int> {
    if (mealIn != null && mealOut != null) return getDifferenceBetweenDatesInHourAndMinutes(mealOut, mealIn)
    if (mealIn != null && endTime != null) return getDifferenceBetweenDatesInHourAndMinutes(endTime, mealIn)
    return Pair(0, 0)
  }

  /**
   * A zero part becomes empty but the space stays, e.g. (2, 0) gives "2h ".
   */
  fun hoursMinutesToString(pair: Pair<Int, Int>) = "${if (pair.first > 0) "${pair.first}h" else ""} ${if (pair.second > 0) "${pair.second}m" else ""}"

  fun toZeroSeconds(date: Date): Date {
    val calendar = Calendar.getInstance().apply {
      this.time = date
      this[Calendar.SECOND] = 0
    }
    return calendar.time
  }

  /**
   * Action to convert the time zone
   */
  fun convertToTimeZone(timeZone: String) = if(timeZone.lowercase() == "utc") TimeZone.getDefault().id else timeZone

  /**
   * Action to convert a date to an specific time zone
   */
  fun changeTimeToCurrentTimeZone(date: Date?, timeZone: String): Date? {
    if (date == null) return null
    val sourceFormat = ISO8601Date.dateFormatThreadLocalWithoutTimeZone.apply { this.timeZone = TimeZone.getTimeZone(timeZone) }
    // The offset is UTC minus the zone's raw offset, less DST savings when the date falls within
    // the zone's DST period. For example, UTC-5 during DST gives 18000000 - 3600000 =
    // 14400000.
    val milliseconds =
        (TimeZone.getTimeZone("UTC").rawOffset - sourceFormat.timeZone.rawOffset)
            .let { if (sourceFormat.timeZone.inDaylightTime(date)) it - sourceFormat.timeZone.dstSavings else it }
    // For a zone east of UTC the offset is negative, so UTC+2 without DST moves the date 2 hours
    // later.
    return Date(date.time - milliseconds)
  }

  /**
   * The !! holds because date is non-null. A null zone, or "utc" in any case, uses the device's
   * default zone id.
   */
  fun dateToBaseTimeZone(date: Date, timeZone: String?=null) = toZeroSeconds(changeTimeToCurrentTimeZone(
      date,
      timeZone?.let { convertToTimeZone(it) } ?: TimeZone.getDefault().id
  )!!)
}
