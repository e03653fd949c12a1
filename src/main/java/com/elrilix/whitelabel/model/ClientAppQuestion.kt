/*
 * Links a question, by id, to category ids and excluded project ids, as Gson reads them from JSON.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

/**
 * Both lists name categories; the latter adds an order per link.
 */
data class ClientAppQuestion(
        @SerializedName("question") val questionId: Long,
        @SerializedName("custom_categories") val categoryIds: List<Long>,
        @SerializedName("exclude_projects") val excludedProjectIds: List<Long>,
        @SerializedName("clientappquestion_to_category") val clientAppQuestionCategoryList: List<ClientAppQuestionCategory>,
        @SerializedName("date_updated") val updatedAt: ISO8601Date
)
