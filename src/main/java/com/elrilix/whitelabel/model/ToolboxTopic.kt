package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

/**
 * A toolbox talk topic with its four text sections. Read-only on the app.
 */
data class ToolboxTopic(
    override var _id: Long?,
    override var id: Long?,
    @SerializedName("is_active") override val isActive: Boolean,
    @SerializedName("deleted") override val isDeleted: Boolean,
    @SerializedName("date_updated") override var updatedAt: ISO8601Date?,
    val name: String,
    val summary: String,
    val importance: String,
    val consider: String,
    val discussion: String
) : ExternalDbModel, ActiveModel, DeleteableModel, UpdatedAtModel
