/*
 * Error callback for linking images; only prints the stack trace.
 */
package com.elrilix.whitelabel.viewmodel

internal object LinkImagesErrorHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        it.printStackTrace()
    }
}
