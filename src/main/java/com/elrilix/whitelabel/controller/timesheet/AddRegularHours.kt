/*
 * Forwards each time-and-material entry it is invoked with to the controller's view model as
 * regular hours.
 */
package com.elrilix.whitelabel.controller.timesheet

import com.elrilix.whitelabel.model.TimeAndMaterialForTicketData

internal class AddRegularHours(private val controller: TMTicketsController)
    : (TimeAndMaterialForTicketData) -> Unit {
    override fun invoke(it: TimeAndMaterialForTicketData) {
        controller.viewModel.addRegularHours(it)
    }
}
