/*
 * Handles save and cancel from the activity dialog when a new activity is added to one day of the
 * timesheet list. Save appends the activity, has the view model recompute that day, notifies the
 * adapter, records the day as last edited and hides the dialog; cancel only hides the dialog and
 * makes the content focusable.
 */
package com.elrilix.whitelabel.controller.timesheet

import android.view.View
import android.widget.LinearLayout
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.timesheet.TimeSheetController.DayViewHolder
import com.elrilix.whitelabel.model.ActivityToShow
import com.elrilix.whitelabel.util.RxRecyclerViewAdapter
import com.elrilix.whitelabel.util.ViewBindingData
import com.elrilix.whitelabel.viewmodel.TimeSheetViewModel

class ActivityResultHandler(
    val data: ViewBindingData<DayViewHolder, TimeSheetViewModel.TimeSheetDay>,
    val controller: TimeSheetController,
    val recyclerAdapter: RxRecyclerViewAdapter<DayViewHolder, TimeSheetViewModel.TimeSheetDay>,
    val view: View
) : ActivityView.ResultClickListener {
    override fun onSave(activityToShow: ActivityToShow) {
        // If the day's activity list is null, nothing is added, but the recompute and refresh
        // below still run.
        data.data.activities?.add(activityToShow)
        controller.viewModel.updateTime(data.data)
        recyclerAdapter.notifyDataSetChanged()
        controller.lastEditedDay = data.data.day
        view.findViewById<ActivityView>(R.id.dialog_activity).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.content).isFocusable = true
    }

    override fun onCancel() {
        view.findViewById<ActivityView>(R.id.dialog_activity).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.content).isFocusable = true
    }
}
