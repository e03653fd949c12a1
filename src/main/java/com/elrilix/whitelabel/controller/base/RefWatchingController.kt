package com.elrilix.whitelabel.controller.base

import android.os.Bundle
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType

/**
 * Base controller that hands itself to the environment's reference watcher once it has
 * both exited and been destroyed.
 */
abstract class RefWatchingController : DaggerController {

    private var hasExited: Boolean = false

    //region Constructors

    constructor()

    constructor(args: Bundle) : super(args)

    //endregion

    //region Lifecycle

    override fun onDestroy() {
        super.onDestroy()
        // Covers the case where the exit transition ended before destruction; an entering change
        // leaves hasExited false and skips the watch.
        if (hasExited && isEnvironmentInitialized) {
            environment.watchReference(this)
        }
    }

    override fun onChangeEnded(changeHandler: ControllerChangeHandler, changeType: ControllerChangeType) {
        super.onChangeEnded(changeHandler, changeType)
        hasExited = !changeType.isEnter
        // Destruction may end before the exit transition does, so the watch is handed over from
        // whichever of this or onDestroy happens last, once both conditions hold.
        if (isDestroyed && hasExited && isEnvironmentInitialized) {
            environment.watchReference(this)
        }
    }

    //endregion

}
