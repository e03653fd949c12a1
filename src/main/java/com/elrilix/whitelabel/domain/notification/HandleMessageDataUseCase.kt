/*
 * Routes a push data map by its "type" key. Company news and open-issue counts go to their own use
 * cases, and everything else is treated as an issue notification. The answer type is read before
 * the switch but is consulted only in the fallback branch.
 */
package com.elrilix.whitelabel.domain.notification

import com.elrilix.whitelabel.domain.notification.company_news.CompanyNewsNotificationUseCase
import com.elrilix.whitelabel.domain.notification.count.CountNotificationUseCase
import com.elrilix.whitelabel.util.NotificationUtil
import javax.inject.Inject

class HandleMessageDataUseCase
@Inject
constructor(
    private val companyNewsNotificationUseCase: CompanyNewsNotificationUseCase,
    private val countNotificationUseCase: CountNotificationUseCase,
    private val issueNotifyUseCase: IssueNotifyUseCase,
) {
    fun run(data: Map<String, String>) {
        val answerType = data["answer_type"]
        // A missing "type" key yields null and falls through to the else branch.
        when (data["type"]) {
            "company-news" -> {
                companyNewsNotificationUseCase.run(data)
            }
            "open-issue-count" -> {
                countNotificationUseCase.run(data)
            }
            else -> {
                // Both branches call issueNotifyUseCase with the same map, so a listed answer type
                // is handled the same as an unknown or missing one. The answer type is turned into
                // a notification type later, inside IssueNotifyUseCase.
                when (answerType) {
                    NotificationUtil.AnswerType.RESOLVED.key,
                    NotificationUtil.AnswerType.NO.key,
                    NotificationUtil.AnswerType.PENDING_APPROVAL.key,
                    NotificationUtil.AnswerType.YES.key,
                    NotificationUtil.AnswerType.PENDING_REVIEW.key -> {
                        issueNotifyUseCase.run(data)
                    }
                    else -> {
                        issueNotifyUseCase.run(data)
                    }
                }
            }
        }
    }
}
