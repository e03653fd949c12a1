/*
 * Holds a file's id, URL and optional coordinates; Gson reads the URL from "file" and the
 * longitude from "lon".
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

data class File(
    val id: Long,
    @SerializedName("file")
    val url: String,
    val lat: Double?,
    @SerializedName("lon")
    val lng: Double?
)
