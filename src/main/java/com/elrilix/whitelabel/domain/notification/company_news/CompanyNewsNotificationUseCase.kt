/*
 * Turns a company-news push payload into a notification on the company news channel. The payload's
 * notificationBody becomes the title, and a missing body gives an empty title. The extras carry
 * type "company-news" and a newsId, which are the keys CompanyNewsNavigateUseCase reads.
 */
package com.elrilix.whitelabel.domain.notification.company_news

import com.elrilix.whitelabel.util.NotificationHandler
import com.google.gson.Gson

import javax.inject.Inject

class CompanyNewsNotificationUseCase @Inject constructor(
    private val notificationHandler: NotificationHandler
) {

    fun run(data: Map<String, String>) {
        notificationHandler.createAndSendCustomNotification(
            title = getNotificationTitle(data),
            extras = getNotificationExtras(data),
            channelId = "ccs_company_news_channel_id",
            subText = "News"
        )
    }

    private fun getNotificationTitle(data: Map<String, String>) = data["notificationBody"] ?: ""

    /**
     * The obj entry must be JSON with a numeric id; for example {"id":17} produces the extra
     * newsId "17".
     */
    private fun getNotificationExtras(data: Map<String, String>): Map<String, String> {
        val news = Gson().fromJson(data["obj"], CompanyNewsNotification::class.java)
        return mapOf("type" to "company-news", "newsId" to news.id.toString())
    }
}
