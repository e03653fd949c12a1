/*
 * Error callback for linking report fields; only prints the stack trace.
 */
package com.elrilix.whitelabel.viewmodel

internal object LinkReportFieldsErrorHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        it.printStackTrace()
    }
}
