package com.elrilix.whitelabel.extensions

import android.view.View
import com.elrilix.whitelabel.util.ViewCommand
import java.util.WeakHashMap

// When .asLiveCommand is called, we create a receiver for viewModel updates
// on the view and use a weak references to minimize memory leaks.
// This map allows us to check if a view has one of these receivers so we don't create
// multiple.
internal object LiveCommandReferences {
    /**
     * Weak keys let a view be collected while the map still refers to it, so one command is kept
     * per live view.
     */
    private val viewMap = WeakHashMap<View, ViewCommand<*>>()

    fun command(view: View): ViewCommand<*>? {
        return viewMap[view]
    }

    fun setCommand(view: View, command: ViewCommand<*>?) {
        // Passing null keeps the view as a key with no command.
        viewMap[view] = command
    }
}
