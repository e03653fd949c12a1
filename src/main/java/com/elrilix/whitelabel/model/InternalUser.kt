/*
 * Holds a user record read from and written to JSON with Gson, where each SerializedName maps a
 * snake_case key onto a property, and it fills the ExternalDbModel and UpdatedAtModel contracts
 * through _id, id and updatedAt; createdAt defaults to null.
 */
package com.elrilix.whitelabel.model

import com.elrilix.whitelabel.util.JsonIgnore
import com.google.gson.annotations.SerializedName

data class InternalUser(
    override var _id: Long?,
    @SerializedName("id") override var id: Long?,
    @SerializedName("is_active") val isActive: Boolean,
    @SerializedName("date_updated") override var updatedAt: ISO8601Date?,
    @SerializedName("username") val username: String,
    @SerializedName("first_name") val firstName: String,
    @SerializedName("last_name") val lastName: String,
    @SerializedName("email") val email: String,
    @SerializedName("role") val role: String?,
    @SerializedName("company_name") val companyName: String,
    /** Local only: when this user was assigned, copied from the assignment for the assign screen. */
    @JsonIgnore val createdAt: ISO8601Date? = null
) : ExternalDbModel, UpdatedAtModel {
    /**
     * The text form is the first and last name joined by one space, so an empty first name leaves
     * a leading space.
     */
    override fun toString(): String {
        return "$firstName $lastName"
    }
}
