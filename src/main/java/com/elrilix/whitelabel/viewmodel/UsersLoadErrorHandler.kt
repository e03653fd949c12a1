/*
 * Handles a failed user load by printing the throwable's stack trace.
 */
package com.elrilix.whitelabel.viewmodel

internal object UsersLoadErrorHandler : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        throwable.printStackTrace();
    }
}
