/*
 * Holds a user id and its date_created value as an unparsed string.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

data class InternalAssigned(
    val user: Long,
    @SerializedName("date_created")
    val date: String
)
