/*
 * Builds the view holder for one material row by inflating the material row layout.
 */
package com.elrilix.whitelabel.controller.timesheet

import android.view.LayoutInflater
import android.view.ViewGroup
import com.elrilix.whitelabel.R

internal object MaterialViewHolderFactory
    : (ViewGroup) -> TMTicketsController.MaterialViewHolder {
    override fun invoke(viewGroup: ViewGroup): TMTicketsController.MaterialViewHolder {
        // The parent is passed so the row gets its layout params, but with attachToRoot false the
        // parent itself adds the row later.
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.row_time_and_material_item_material,
                        viewGroup, false)
        return TMTicketsController.MaterialViewHolder(view)
    }
}
