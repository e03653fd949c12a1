package com.elrilix.whitelabel.synchelper.validator.queue

/**
 * Told when the validator has finished the command it was running.
 */
interface CommandCallback {

    /**
     * Call this once per command; until then the queue waits, up to the timeout.
     */
    fun onFinish()
}
