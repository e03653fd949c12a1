package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

/**
 * What the server returns for an uploaded, copied or updated image: its server id and URL, with
 * the flags and location it stored.
 */
data class ResponseImage(
    val id: Long?,
    @SerializedName("image") val url: String?,
    val lat: Double?,
    @SerializedName("is_visible") val isVisible: Boolean?,
    @SerializedName("deleted") val isDeleted: Boolean?,
    @SerializedName("lon") val lng: Double?,
    @SerializedName("location_radius") val locationRadius: Double?,
    @SerializedName("location_age") val locationAge: Double?
)
