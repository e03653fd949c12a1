package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

/**
 * What the server returns for an uploaded, copied or updated file attachment: its server id, the
 * stored name and size, the URL and the location it stored.
 */
data class ResponseFileAttachment(
    val id: Long?,
    val name: String?,
    val size: Long?,
    @SerializedName("file") val url: String?,
    @SerializedName("lon") val lng: Double?,
    val lat: Double?,
    @SerializedName("location_radius") val locationRadius: Double?,
    @SerializedName("location_age") val locationAge: Double?,
    @SerializedName("deleted") val isDeleted: Boolean?
)
