/*
 * Builds each day row of the timesheet list by inflating row_timesheet_day and wrapping it in a
 * DayViewHolder.
 */
package com.elrilix.whitelabel.controller.timesheet

import android.view.LayoutInflater
import android.view.ViewGroup
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.timesheet.TimeSheetController.DayViewHolder

internal object DayViewHolderFactory : (ViewGroup) -> DayViewHolder {
    override fun invoke(viewGroup: ViewGroup): DayViewHolder {
        // With false, the parent only supplies layout parameters and the caller attaches the row.
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.row_timesheet_day,
            viewGroup, false)
        return DayViewHolder(v)
    }
}
