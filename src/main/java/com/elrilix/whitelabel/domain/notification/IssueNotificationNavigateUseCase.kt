/*
 * Navigates to the issue named in a notification bundle. It reads "answer_id" as a string and
 * parses it to a Long.
 */
package com.elrilix.whitelabel.domain.notification

import android.os.Bundle
import android.util.Log
import com.elrilix.whitelabel.domain.notification.navigate.NavigateToIssueUseCase

class IssueNotificationNavigateUseCase(
    private val navigateToIssueUseCase: NavigateToIssueUseCase
) {
    companion object {
        private const val TAG = "IssueResolvedNavUseCase"
    }

    suspend fun run(
        type: String?,
        bundle: Bundle?
    ) {
        bundle?.let {
            // A missing or non-numeric id such as "abc" gives null, so the code only logs. The
            // "-1" default written by IssueNotifyUseCase parses and is passed on.
            val answerId = bundle.getString("answer_id")?.toLongOrNull()

            answerId?.let { id ->
                navigateToIssueUseCase.navigateToIssue(answerId = id, type)

                Log.d(TAG, "answerId: $id")
            } ?: Log.d(TAG, "bundle has invalid data")
        } ?: Log.d(TAG, "bundle is null")
    }
}
