/*
 * Error callback for linking file attachments; only prints the stack trace.
 */
package com.elrilix.whitelabel.viewmodel

internal object LinkFileAttachmentsErrorHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        it.printStackTrace()
    }
}
