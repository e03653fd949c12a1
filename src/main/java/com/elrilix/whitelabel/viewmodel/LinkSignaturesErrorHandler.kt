/*
 * Error callback for linking signatures; only prints the stack trace.
 */
package com.elrilix.whitelabel.viewmodel

internal object LinkSignaturesErrorHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        it.printStackTrace()
    }
}
