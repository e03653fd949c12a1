/*
 * Forwards each time-and-material entry it is invoked with to the controller's view model as a
 * material item.
 */
package com.elrilix.whitelabel.controller.timesheet

import com.elrilix.whitelabel.model.TimeAndMaterialForTicketData

internal class AddMaterial(private val controller: TMTicketsController)
    : (TimeAndMaterialForTicketData) -> Unit {
    override fun invoke(it: TimeAndMaterialForTicketData) {
        controller.viewModel.addMaterial(it)
    }
}
