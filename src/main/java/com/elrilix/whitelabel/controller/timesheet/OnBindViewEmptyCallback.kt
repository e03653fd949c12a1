package com.elrilix.whitelabel.controller.timesheet

/**
 * Placeholder callback for a bind step that needs no action.
 */
internal object OnBindViewEmptyCallback
    : () -> Unit {
    // One shared instance serves every caller that needs a bind step with no action.
    override fun invoke() {
        // Do nothing by default
    }
}
