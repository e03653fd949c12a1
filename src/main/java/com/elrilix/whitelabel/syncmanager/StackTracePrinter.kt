/*
 * Function object that prints the given Throwable's stack trace to standard error.
 */
package com.elrilix.whitelabel.syncmanager

internal object StackTracePrinter : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        it.printStackTrace()
    }
}
