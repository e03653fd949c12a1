/*
 * Holds app update details read by Gson, which maps snake_case JSON keys such as force_update onto
 * these properties.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

/**
 * Title and message are nullable, so a reply may leave them out.
 */
class UpdateInformation(
    @SerializedName("force_update") val forceUpdate: Boolean = false,
    @SerializedName("current_version") val currentVersion: String = "",
    @SerializedName("last_version") val lastVersion: String = "",
    @SerializedName("app_id") val appId: String = "",
    @SerializedName("title") val title: String? = null,
    @SerializedName("message") val message: String? = null
)
