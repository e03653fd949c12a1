package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

// Read-only on the mobile app, so no dirty state is tracked here.
data class SafetyTopic(
        override var _id: Long?,
        override var id: Long?,
        @SerializedName("is_active")
        override val isActive: Boolean,

        val title: String,
        val description: String,

        val images: List<NewsImage>?,
        val videos: List<NewsVideo>?,

        @SerializedName("start_date")
        val startDate: DateOnlyDate,

        @SerializedName("end_date")
        val endDate: DateOnlyDate?,
        var viewed: Boolean = false,
        val immediate: Boolean? = false,
        @SerializedName("client")
        val client: CustomClientModel?,
        @SerializedName("client_object_key")
        val clientObjectKey: String,

        @SerializedName("date_updated")
        override var updatedAt: ISO8601Date?,

        @SerializedName("deleted")
        val isDeleted: Boolean?,

        @SerializedName("projects")
        val projects: List<MinimalProject>?
) : ExternalDbModel, ActiveModel, UpdatedAtModel
