/*
 * Takes a new markup value and stores it in the view model's markup property, after casting the
 * view model to TMTicketsViewModel.
 */
package com.elrilix.whitelabel.controller.timesheet

import com.elrilix.whitelabel.viewmodel.TMTicketsViewModel

internal class MarkupChangeListener(
        private val controller: TMTicketsController)
    : (Float) -> Unit {
    override fun invoke(float: Float) {

        (controller.viewModel as TMTicketsViewModel).markup.setValue(float)

    }
}
