/*
 * Describes a user parsed by Gson, with the snake_case name fields mapped through SerializedName.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

data class User(
    val id: Long,
    val username: String,
    val email: String,
    val client: Client,
    val role: String,
    @SerializedName("first_name")
    val firstName: String,
    @SerializedName("last_name")
    val lastName: String,
    @SerializedName("company_name")
    val companyName: String
) {
    /**
     * Joins first and last name with one space, so "A" and "B" give "A B".
     */
    val emailUserName: String
        get() = "$firstName $lastName"
}
