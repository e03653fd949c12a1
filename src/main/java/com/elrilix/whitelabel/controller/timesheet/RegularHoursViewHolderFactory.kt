/*
 * Builds the view holder for one regular-hours row by inflating the hours row layout.
 */
package com.elrilix.whitelabel.controller.timesheet

import android.view.LayoutInflater
import android.view.ViewGroup
import com.elrilix.whitelabel.R

internal object RegularHoursViewHolderFactory
    : (ViewGroup) -> TMTicketsController.HoursViewHolder {
    override fun invoke(viewGroup: ViewGroup): TMTicketsController.HoursViewHolder {
        // With attachToRoot false, the parent is used only for layout params and the adapter
        // attaches the row itself.
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.row_time_and_material_item_hours,
                        viewGroup, false)
        return TMTicketsController.HoursViewHolder(view)
    }
}
