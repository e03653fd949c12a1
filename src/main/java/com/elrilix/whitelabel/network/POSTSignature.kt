/*
 * Request body describing a signature by its printed name, image ID and owning user.
 */
package com.elrilix.whitelabel.network

import com.elrilix.whitelabel.model.MetaInfo
import com.google.gson.annotations.SerializedName

/**
 * id and isDeleted are nullable, and metadata defaults to an empty map.
 */
data class POSTSignature(
    val id: Long?,
    @SerializedName("printed_name") val name: String,
    @SerializedName("image") val externalImageId: Long,
    @SerializedName("deleted") val isDeleted: Boolean?,
    @SerializedName("user") val userId: Long,
    @SerializedName("fieldmeta") var metadata: Map<String, MetaInfo>? = mutableMapOf(),
)
