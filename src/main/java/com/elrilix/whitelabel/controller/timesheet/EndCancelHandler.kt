/*
 * A no-op callback, so cancelling leaves the day and its notes unchanged.
 */
package com.elrilix.whitelabel.controller.timesheet

internal object EndCancelHandler : () -> Unit {
    override fun invoke() {
    }
}
