/*
 * Error callback for linking sketches; only prints the stack trace.
 */
package com.elrilix.whitelabel.viewmodel

internal object LinkSketchesErrorHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        it.printStackTrace()
    }
}
