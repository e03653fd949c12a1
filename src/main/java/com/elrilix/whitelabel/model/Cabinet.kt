/*
 * Named cabinet record with two ids, _id and id, and the deletion and update-time fields required
 * by the shared model interfaces.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

data class Cabinet(
    override var _id: Long?,
    override var id: Long?,
    @SerializedName("deleted")
    override val isDeleted: Boolean,
    @SerializedName("date_updated")
    override var updatedAt: ISO8601Date?,

    val name: String,

    ) : ExternalDbModel, DeleteableModel, UpdatedAtModel
