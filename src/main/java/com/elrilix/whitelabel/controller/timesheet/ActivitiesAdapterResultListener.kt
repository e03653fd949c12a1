/*
 * Handles the save and cancel buttons of the activity dialog for one existing row of an activities
 * list. Save overwrites the activity at the stored position, has the view model recompute the
 * adapter's day, refreshes the list and hides the dialog; cancel only hides it.
 */
package com.elrilix.whitelabel.controller.timesheet

import android.view.View
import android.widget.LinearLayout
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.model.ActivityToShow
import com.elrilix.whitelabel.viewmodel.TimeSheetViewModel

class ActivitiesAdapterResultListener(private val adapter: TimeSheetController.ActivitiesAdapter, private val position: Int) : ActivityView.ResultClickListener {
    override fun onSave(activityToShow: ActivityToShow) {
        adapter.activities[position] = activityToShow
        (adapter.rootController.viewModel as TimeSheetViewModel).updateTime(adapter.day)
        adapter.notifyDataSetChanged()
        adapter.parentView.findViewById<ActivityView>(R.id.dialog_activity).visibility = View.GONE
        adapter.parentView.findViewById<LinearLayout>(R.id.content).isFocusable = false
    }

    override fun onCancel() {
        adapter.parentView.findViewById<ActivityView>(R.id.dialog_activity).visibility = View.GONE
        adapter.parentView.findViewById<LinearLayout>(R.id.content).isFocusable = false
    }
}
