/*
 * Forwards each time-and-material entry it is invoked with to the controller's view model as
 * overtime hours.
 */
package com.elrilix.whitelabel.controller.timesheet

import com.elrilix.whitelabel.model.TimeAndMaterialForTicketData

internal class AddOvertimeHours(private val controller: TMTicketsController)
    : (TimeAndMaterialForTicketData) -> Unit {
    override fun invoke(it: TimeAndMaterialForTicketData) {
        controller.viewModel.addOvertimeHours(it)
    }
}
