package com.elrilix.whitelabel.syncmanager

/**
 * Error callback that only prints the stack trace, so a failed page write is reported but not
 * rethrown.
 */
internal object FetchDataManagerDbWritePage2 : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
