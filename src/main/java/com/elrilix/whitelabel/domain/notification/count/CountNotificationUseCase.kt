/*
 * Handles an open-issues count push. It parses the count and stores it on the account's
 * notification manager. When the count is not zero, it also shows one counter notification on the
 * open-issues channel. That notification's extras carry the open-issue-count type used to route a
 * tap.
 */
package com.elrilix.whitelabel.domain.notification.count

import android.util.Log

import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.NotificationHandler

import javax.inject.Inject

class CountNotificationUseCase @Inject constructor(
    private val notificationHandler: NotificationHandler,
    private val accountManager: AccountManager
) {

    fun run(data: Map<String, String>) {
        val count = getCount(data)
        accountManager.notificationManager.openIssuesCount = count
        // The count is stored even when it is zero, so a zero push updates the stored value but
        // shows no notification.
        if (count == 0) return
        // The same notification id is used every time, so each new count replaces the previous
        // notification and is shown as its number.
        notificationHandler.createAndSendSimpleNotification(
            title = getNotificationTitle(),
            body = getNotificationBody(count),
            extras = getNotificationExtras(),
            channelId = "ccs_open_issues_counter_channel_id",
            count = count,
            singleNotificationId = NOTIFICATION_ID
        )
    }

    /**
     * A missing count key yields 0. A key that is present but not numeric makes toInt throw
     * NumberFormatException.
     */
    private fun getCount(data: Map<String, String>) =
        if (data.containsKey("count")) {
            data["count"]!!.toInt()
        } else {
            Log.d(TAG, "invalid message data")
            0
        }

    private fun getNotificationTitle() = "Open Issues"

    /**
     * A count of 1 gives "1 open issue" and 3 gives "3 open issues". Any count of 1 or less,
     * including negatives, takes the singular.
     */
    private fun getNotificationBody(count: Int) =
        "$count" + (if (count > 1) " open issues" else " open issue")

    private fun getNotificationExtras() = mapOf("type" to "open-issue-count")

    companion object {
        private const val TAG = "CountNotifyUseCase"
        private const val NOTIFICATION_ID = 942358
    }
}
