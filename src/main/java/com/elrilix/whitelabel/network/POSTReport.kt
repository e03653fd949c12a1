/*
 * Gson request body for one report, tied to a form and user rather than a category and client,
 * with snake_case wire keys from SerializedName.
 */
package com.elrilix.whitelabel.network

import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.MetaInfo
import com.google.gson.annotations.SerializedName

/**
 * Longitude goes out as lon; metadata defaults to an empty mutable map and synchronised to false.
 */
data class POSTReport (
    val project: Long,
    val form: Long,
    val user: Long,
    val application: Long,
    @SerializedName("client_object_key") val clientObjectKey: String,
    val lat: Double?,
    @SerializedName("lon") val lng: Double?,
    @SerializedName("location_radius") val locationRadius: Double?,
    @SerializedName("location_age") val locationAge: Double?,
    val synchronised: Boolean = false,
    @SerializedName("date_created") val dateCreated: ISO8601Date?,
    @SerializedName("fieldmeta") var metadata: MutableMap<String, MetaInfo>? = mutableMapOf()
)
