/*
 * Gson body that sends a name, the user id under the key user, and is_active, which is true unless
 * set.
 */
package com.elrilix.whitelabel.network

import com.google.gson.annotations.SerializedName

data class POSTPartyObservedAnswer (
    @SerializedName("name") val name: String,
    @SerializedName("user") val userId: Long,
    @SerializedName("is_active") val isActive: Boolean = true
)
