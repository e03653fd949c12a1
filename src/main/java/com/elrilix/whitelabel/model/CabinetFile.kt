/*
 * File entry inside a cabinet, with active, deleted and update-time state from the shared
 * interfaces; project and uiTitle may be null.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

data class CabinetFile(
    override var _id: Long?,
    override var id: Long?,
    @SerializedName("is_active")
    override val isActive: Boolean,
    @SerializedName("deleted")
    override val isDeleted: Boolean,
    @SerializedName("date_updated")
    override var updatedAt: ISO8601Date?,

    @SerializedName("cabinet")
    val cabinetId: Long,
    val project: MinimalProject?,
    val title: String,
    val uiTitle: String?,
    val file: File,
) : ExternalDbModel, ActiveModel, DeleteableModel, UpdatedAtModel
