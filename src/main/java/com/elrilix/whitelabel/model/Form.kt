package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

/**
 * Single form details model
 *
 */
data class Form(
    override var _id: Long?,
    /** Remote ID. Null when POJO is created for local use. */
    override var id: Long?,
    @SerializedName("is_active") override val isActive: Boolean,
    @SerializedName("date_updated") override var updatedAt: ISO8601Date?,
    @SerializedName("deleted") override val isDeleted: Boolean,
    val name: String,
    val fields: List<FormField>
) : ExternalDbModel, UpdatedAtModel, ActiveModel, DeleteableModel
