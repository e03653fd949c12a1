/*
 * Response holding client and server timestamps; both are nullable, so either may be missing from
 * the parsed JSON.
 */
package com.elrilix.whitelabel.network

import com.elrilix.whitelabel.model.ISO8601Date
import com.google.gson.annotations.SerializedName

data class POSTServerTimeResponse(
    @SerializedName("client_time")
    val clientTime: ISO8601Date?,
    @SerializedName("server_time")
    val serverTime: ISO8601Date?
)
