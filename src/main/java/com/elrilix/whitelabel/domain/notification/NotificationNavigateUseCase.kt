/*
 * Routes an opened notification to the right screen according to its type string. The four issue
 * types go to the issue handler along with the type and bundle. The open-issue count type opens
 * the main menu, and company news opens the loading screen for a news id.
 */
package com.elrilix.whitelabel.domain.notification

import android.os.Bundle
import android.util.Log

import com.elrilix.whitelabel.domain.notification.company_news.CompanyNewsNavigateUseCase
import com.elrilix.whitelabel.domain.notification.count.CountNavigateUseCase

class NotificationNavigateUseCase(
    private val companyNewsNavigateUseCase: CompanyNewsNavigateUseCase,
    private val countNavigateUseCase: CountNavigateUseCase,
    private val issueNotificationNavigateUseCase: IssueNotificationNavigateUseCase
) {

    suspend fun run(type: String?, bundle: Bundle?) {
        Log.d(TAG, "Notification type: $type")

        // Matching is exact and case-sensitive. A null or unrecognised type, such as
        // "Issue-Assigned", is only logged and does not navigate anywhere.
        when (type) {

            // Issue notifications
            "issue-assigned",
            "issue-resolved",
            "issue-pending-approval",
            "issue-not-available-now" -> issueNotificationNavigateUseCase.run(type, bundle)

            // Open Issues Count notifications
            "open-issue-count" -> countNavigateUseCase.run()

            // Company News notifications
            "company-news" -> companyNewsNavigateUseCase.run(bundle)

            // Unknown Notification type
            else -> Log.d(TAG, "Unknown type of Notification")
        }
    }

    companion object {
        private const val TAG = "NotifyNavigationUseCase"
    }
}
