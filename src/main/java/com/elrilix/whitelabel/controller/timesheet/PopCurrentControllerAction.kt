/*
 * Closes the current screen by popping the top controller off the controller's router.
 */
package com.elrilix.whitelabel.controller.timesheet

internal class PopCurrentControllerAction(
        private val controller: TMTicketsController)
    : () -> Unit {
    override fun invoke() {

        controller.router.popCurrentController()

    }
}
