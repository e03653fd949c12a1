/*
 * Applies a picked meal start to one day of the timesheet list. The new time is built from the old
 * meal start, the picker result and the day's date, and a meal_in note with the picker's note is
 * appended.
 */
package com.elrilix.whitelabel.controller.timesheet

import com.elrilix.whitelabel.controller.timesheet.TimeSheetController.DayViewHolder
import com.elrilix.whitelabel.model.TimeCardNote
import com.elrilix.whitelabel.model.TimePickerData
import com.elrilix.whitelabel.util.RxRecyclerViewAdapter
import com.elrilix.whitelabel.util.TimeUtils
import com.elrilix.whitelabel.util.ViewBindingData
import com.elrilix.whitelabel.viewmodel.TimeSheetViewModel

internal class MealStartTimePickedHandler(
    val data: ViewBindingData<DayViewHolder, TimeSheetViewModel.TimeSheetDay>,
    val controller: TimeSheetController,
    val recyclerAdapter: RxRecyclerViewAdapter<DayViewHolder, TimeSheetViewModel.TimeSheetDay>
) : (TimePickerData) -> Unit {
    override fun invoke(it: TimePickerData) {
        data.data.mealStartTime = TimeUtils.formatTimePickerToTime(data.data.mealStartTime, it, data.data.date)
        data.data.notes.add(TimeCardNote(data.data.timecard,"meal_in",it.note))
        // Runs after both edits so the recompute sees the new meal start and note; only then is
        // the adapter notified and the day recorded as last edited.
        controller.viewModel.updateTime(data.data, true)
        recyclerAdapter.notifyDataSetChanged()
        controller.lastEditedDay = data.data.day
    }
}
