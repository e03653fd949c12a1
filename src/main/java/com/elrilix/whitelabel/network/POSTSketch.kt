/*
 * Request body for a sketch, with the same fields and JSON keys as the signature body.
 */
package com.elrilix.whitelabel.network

import com.elrilix.whitelabel.model.MetaInfo
import com.google.gson.annotations.SerializedName

/**
 * Unlike the signature body, metadata is typed as a mutable map.
 */
data class POSTSketch(
    val id: Long?,
    @SerializedName("printed_name") val name: String,
    @SerializedName("image") val externalImageId: Long,
    @SerializedName("deleted") val isDeleted: Boolean?,
    @SerializedName("user") val userId: Long,
    @SerializedName("fieldmeta") var metadata: MutableMap<String, MetaInfo>? = mutableMapOf(),
)
