/*
 * Holds the news id parsed from the JSON of a company-news push payload.
 */
package com.elrilix.whitelabel.domain.notification.company_news

data class CompanyNewsNotification(
    val id: Long
)
