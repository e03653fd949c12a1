/*
 * Connects a view's clicks to a ViewCommand, so each click executes the command with the view. The
 * view is disabled while the command reports that it is executing. The current command is recorded
 * per view in LiveCommandReferences, and setting a new one completes the previous one first.
 */
package com.elrilix.whitelabel.extensions

import android.view.View
import com.bluelinelabs.conductor.rxlifecycle.RxRestoreViewOnCreateController
import com.elrilix.whitelabel.util.ViewCommand
import com.elrilix.whitelabel.util.bindToLifecycle
import com.jakewharton.rxbinding.internal.VoidToUnit
import com.jakewharton.rxbinding.view.RxView

private var View.rxCommand: ViewCommand<*>?
    get() = LiveCommandReferences.command(this)
    set(command) {
        // Assigning through the property sets the command without a controller lifecycle.
        setRxCommand(null, command)
    }

fun View.setRxCommand(controller: RxRestoreViewOnCreateController?, command: ViewCommand<*>?) {
    rxCommand?.complete()
    if (command != null) {
        var clicks = RxView.clicks(this).map(VoidToUnit)
        if (controller != null) {
            clicks = clicks.bindToLifecycle(controller)
        }
        command.executing.doOnNext{isEnabled = !it}.subscribe()
        // When the click stream ends, the stored command is completed and cleared through the
        // setter.
        clicks.doOnTerminate {
            rxCommand = null
        }.subscribe {
            command.execute(this)
        }
    }
    LiveCommandReferences.setCommand(this, command)
}
