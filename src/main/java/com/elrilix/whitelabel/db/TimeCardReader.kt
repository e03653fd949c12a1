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
 * Builds a TimeCard from the current row. Supervisor and user are always created, wrapping
 * possibly null ids, so they are never null after a read.
 */
object TimeCardReader : (TimeCardTable.Companion, Cursor, Long?) -> TimeCard by ({ table, cursor, id ->
    TimeCard(
        id = id,
        external_id = cursor.externalId(),
        inDateRaw = cursor.date(table.IN),
        mealInRaw = cursor.date(table.MEAL_IN),
        mealOutRaw = cursor.date(table.MEAL_OUT),
        outDateRaw = cursor.date(table.OUT),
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
        active = cursor.active(),
        deleted = cursor.deleted(),
        updated_at = cursor.updatedAt(),
        dirty = cursor.dirty()
    )
})
