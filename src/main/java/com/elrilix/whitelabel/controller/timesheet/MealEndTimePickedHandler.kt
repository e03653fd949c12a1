/*
 * Applies a picked meal end to one day of the timesheet list. The end is computed by adding the
 * picker's hours and minutes to the meal start, not from a date, and a meal_out note with the
 * picker's note is appended.
 */
package com.elrilix.whitelabel.controller.timesheet

import com.elrilix.whitelabel.controller.timesheet.TimeSheetController.DayViewHolder
import com.elrilix.whitelabel.model.TimeCardNote
import com.elrilix.whitelabel.model.TimePickerData
import com.elrilix.whitelabel.util.RxRecyclerViewAdapter
import com.elrilix.whitelabel.util.TimeUtils
import com.elrilix.whitelabel.util.ViewBindingData
import com.elrilix.whitelabel.viewmodel.TimeSheetViewModel

internal class MealEndTimePickedHandler(
    val data: ViewBindingData<DayViewHolder, TimeSheetViewModel.TimeSheetDay>,
    val controller: TimeSheetController,
    val recyclerAdapter: RxRecyclerViewAdapter<DayViewHolder, TimeSheetViewModel.TimeSheetDay>
) : (TimePickerData) -> Unit {
    override fun invoke(it: TimePickerData) {
        // Requires a meal start; if mealStartTime is null, !! throws NullPointerException before
        // any note or recompute happens.
        data.data.mealEndTime = TimeUtils.addHoursAndMinutesToTime(data.data.mealStartTime!!, it)
        data.data.notes.add(TimeCardNote(data.data.timecard,"meal_out",it.note))
        // Runs after both edits so the recompute sees the new meal end and note.
        controller.viewModel.updateTime(data.data, true)
        recyclerAdapter.notifyDataSetChanged()
        controller.lastEditedDay = data.data.day
    }
}
