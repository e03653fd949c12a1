/*
 * Lightweight project record read from JSON by Gson. Defaults cover fields the payload may omit,
 * giving a project that is not deleted, is active and has no user list.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

data class MinimalProject(
    val id: Long,
    val name: String,
    @SerializedName(value = "date_updated") val updatedAt: ISO8601Date? = null,
    @SerializedName(value = "deleted") val isDeleted: Boolean = false,
    @SerializedName(value = "users") var userIds: List<Long>? = null,
    @SerializedName(value = "is_active") val isActive: Boolean = true,
    @SerializedName(value = "number") val number: String? = null,
    @SerializedName(value = "client_name") val clientName: String? = null,
    @SerializedName(value = "address") val address: String? = null,
    @SerializedName(value = "city") val city: String? = null,
    @SerializedName(value = "zip_code") val zipCode: String? = null,
    @SerializedName(value = "state") val state: String? = null,
) {
    /**
     * With userIds = [3, 7], user 7 is assigned and user 5 is not. With null or [], every non-null
     * user is assigned.
     */
    fun isAssignedTo(userId: Long?): Boolean {
        // A null user is never assigned, even when the project has no user list.
        if (userId == null) return false
        // A missing or empty user list counts as assigned to everyone
        return userIds?.let { userIdList ->
            userIdList.isEmpty() || userIdList.contains(userId)
        } ?: true
    }
}
