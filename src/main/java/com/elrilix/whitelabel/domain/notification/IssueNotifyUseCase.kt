/*
 * Builds and posts a local issue notification from a push data map. It first flags the open-issue
 * state as changed on the account's notification manager. It then takes the title and body
 * straight from the map and builds intent extras carrying a normalized type and the answer id, all
 * on the issue channel.
 */
package com.elrilix.whitelabel.domain.notification

import android.util.Log
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.NotificationHandler
import com.elrilix.whitelabel.util.NotificationUtil
import javax.inject.Inject

class IssueNotifyUseCase
@Inject
constructor(
    private val notificationHandler: NotificationHandler,
    private val accountManager: AccountManager
) {
    companion object {
        private const val ID_DEFAULT_VALUE = "-1"
        private const val TAG = "IssueNotifyUseCase"
    }

    fun run(data: Map<String, String>) {
        // This flag is set on every call, before posting, whatever the map contains.
        accountManager.notificationManager.openIssueChanged = true

        notificationHandler.createAndSendSimpleNotification(
            title =
            getNotificationTitle(
                data
            ),
            body =
            getNotificationBody(
                data
            ),
            extras =
            getNotificationIntentExtras(
                data
            ),
            channelId =
            "ccs_issue_channel_id"
        )
    }

    private fun getNotificationTitle(data: Map<String, String>): String {
        // A missing key gives an empty title or body rather than an error.
        return data["notificationTitle"] ?: ""
    }

    private fun getNotificationBody(data: Map<String, String>): String {
        return data["notificationBody"] ?: ""
    }

    private fun getNotificationIntentExtras(data: Map<String, String>): Map<String, String> {
        // A missing answer id becomes "-1" and is still sent in the extras; only a log marks the
        // case. An incoming "-1" therefore looks the same as a missing one.
        var answerId = data["answer_id"] ?: ID_DEFAULT_VALUE

        if (answerId == ID_DEFAULT_VALUE) {
            Log.d(TAG, "doesn't have answer id")
        }

        return mapOf(
            "type" to parseNotificationType(data["answer_type"]),
            "answer_id" to answerId
        )
    }

    // Maps the server answer type to the type string placed in the extras. Resolved and yes give
    // issue-resolved, pending approval gives issue-pending-approval, pending review gives
    // issue-assigned, and no gives issue-not-available-now. A null or any other value falls back
    // to issue-resolved.
    private fun parseNotificationType(answerType: String?): String {
        return if (answerType == NotificationUtil.AnswerType.RESOLVED.key ||
            answerType == NotificationUtil.AnswerType.YES.key
        ) {
            "issue-resolved"
        } else if (answerType == NotificationUtil.AnswerType.PENDING_APPROVAL.key) {
            "issue-pending-approval"
        } else if (answerType == NotificationUtil.AnswerType.PENDING_REVIEW.key) {
            "issue-assigned"
        } else if (answerType == NotificationUtil.AnswerType.NO.key) {
            "issue-not-available-now"
        } else {
            "issue-resolved"
        }
    }
}
