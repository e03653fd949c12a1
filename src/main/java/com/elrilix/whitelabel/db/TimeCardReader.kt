/*
 * Rebuilds a TimeCard from a cursor row. The four punch times (in, meal in, meal out and out) are
 * read as dates, each with its own latitude and longitude, and the supervisor and employee ids are
 * wrapped in holder types. Shared cursor helpers supply the active, deleted, updated and dirty
 * state.
 */
package com.elrilix.whitelabel.db

import android.database.Cursor
import com.elrilix.whitelabel.extensions.date
import com.elrilix.whitelabel.extensions.doubleOrNull
import com.elrilix.whitelabel.extensions.longOrNull
import com.elrilix.whitelabel.extensions.stringOrNull
import com.elrilix.whitelabel.model.TimeCard
import com.elrilix.whitelabel.model.TimecardSupervisor
import com.elrilix.whitelabel.model.TimecardUser

/**
 * The supervisor and user wrappers are always created, even when their id column is null, so
 * callers get a wrapper holding a null id rather than a null reference. The two positional nulls
 * after user fill constructor parameters that this reader does not load.
 */
object TimeCardReader : (TimeCardTable.Companion, Cursor, Long?) -> TimeCard by ({ table, cursor, id ->
    TimeCard(
        _id = id,
        id = cursor.externalId(),
        inDate = cursor.date(table.IN),
        mealIn = cursor.date(table.MEAL_IN),
        mealOut = cursor.date(table.MEAL_OUT),
        outDate = cursor.date(table.OUT),
        supervisor = TimecardSupervisor(cursor.longOrNull(table.SUPERVISOR_ID)),
        timesheetId = cursor.longOrNull(table.TIMESHEET_ID),
        inLat = cursor.doubleOrNull(table.IN_LAT),
        inLon = cursor.doubleOrNull(table.IN_LNG),
        mealInLat = cursor.doubleOrNull(table.MEAL_IN_LAT),
        mealInLon = cursor.doubleOrNull(table.MEAL_IN_LNG),
        outLat = cursor.doubleOrNull(table.OUT_LAT),
        outLon = cursor.doubleOrNull(table.OUT_LNG),
        mealOutLat = cursor.doubleOrNull(table.MEAL_OUT_LAT),
        mealOutLon = cursor.doubleOrNull(table.MEAL_OUT_LNG),
        status = cursor.stringOrNull(table.STATUS),
        user = TimecardUser(cursor.longOrNull(table.EMPLOYEE_ID)),
        null,
        null,
        timezone = cursor.stringOrNull(table.TIMEZONE),
        isActive = cursor.active(),
        isDeleted = cursor.deleted(),
        updatedAt = cursor.updatedAt(),
        dirtyAt = cursor.dirty()
    )
})
