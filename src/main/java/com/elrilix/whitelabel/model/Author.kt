package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

/**
 * The user who created a note, action, image or observation, as the server nests it under "user".
 * Only what is shown next to the item is kept.
 */
data class Author(
    val id: Long?,
    @SerializedName("username") val userName: String?,
    @SerializedName("first_name") val firstName: String?,
    @SerializedName("last_name") val lastName: String?,
    @SerializedName("company_name") val companyName: String?
)
