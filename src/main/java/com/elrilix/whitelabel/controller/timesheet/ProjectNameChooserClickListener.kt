/*
 * Click listener tied to one project row. It holds that row's binding data from construction, and
 * on click it writes the row's Project into the view model's project property.
 */
package com.elrilix.whitelabel.controller.timesheet

import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.util.ViewBindingData
import com.elrilix.whitelabel.viewmodel.TMTicketsViewModel

internal class ProjectNameChooserClickListener(
        private val controller: TMTicketsController, private val data: ViewBindingData<TMTicketsController.ItemViewHolder, Project>)
    : TMTicketsController.ClickListener {
    /**
     * Run the click
     */
    override fun onClick() {
        (controller.viewModel as TMTicketsViewModel).project.setValue(data.data)
    }
}
