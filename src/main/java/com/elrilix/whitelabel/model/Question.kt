package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

/**
 * A question of a category. It is also shown in the custom categories listed in customCategoryIds,
 * and not on the projects in excludedProjectIds. clientAppQuestionCategoryListJson is the JSON of
 * the per-category order entries (ClientAppQuestionCategory) taken from the client app questions.
 */
data class Question(
    override var _id: Long?,
    override var id: Long?,
    @SerializedName("is_active") override val isActive: Boolean,
    @SerializedName("date_updated") override var updatedAt: ISO8601Date?,
    val name: String,
    val order: Int,
    @SerializedName("category") val categoryId: Long,
    @SerializedName("custom_categories") val customCategoryIds: List<Long>?,
    @SerializedName("exclude_projects") val excludedProjectIds: List<Long>?,
    val clientAppQuestionCategoryListJson: String? = null
) : ExternalDbModel, ActiveModel, UpdatedAtModel
