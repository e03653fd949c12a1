/*
 * Writes a TimeCard's punch times, coordinates, status and ids into ContentValues, as the
 * write-side pair of TimeCardReader.
 */
package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.database.Cursor
import com.elrilix.whitelabel.extensions.put
import com.elrilix.whitelabel.model.TimeCard

object TimeCardWriter : (ContentValues, TimeCardTable.Companion, TimeCard, Cursor?) -> Unit by ({ values, table, model, previous ->
    values.put(table.IN, model.inDate?.time)
    values.put(table.MEAL_IN, model.mealIn?.time)
    values.put(table.MEAL_OUT, model.mealOut?.time)
    values.put(table.OUT, model.outDate?.time)
    /**
     * Supervisor and user ids are put only when the wrapper object exists. A null wrapper leaves
     * the column out of values entirely instead of storing null, while a wrapper holding a null id
     * still passes that null.
     */
    model.supervisor?.let { values.put(table.SUPERVISOR_ID, it.id) }
    values.put(table.TIMESHEET_ID, model.timesheetId)
    values.put(table.IN_LAT, model.inLat)
    values.put(table.IN_LNG, model.inLon)
    values.put(table.MEAL_IN_LAT, model.mealInLat)
    values.put(table.MEAL_IN_LNG, model.mealInLon)
    values.put(table.OUT_LAT, model.outLat)
    values.put(table.OUT_LNG, model.outLon)
    values.put(table.MEAL_OUT_LAT, model.mealOutLat)
    values.put(table.MEAL_OUT_LNG, model.mealOutLon)
    values.put(table.STATUS, model.status)
    values.put(table.TIMEZONE, model.timezone)
    model.user?.let { values.put(table.EMPLOYEE_ID, it.employee_id) }
    values.put(table.IS_DELETED, model.isDeleted)
})
