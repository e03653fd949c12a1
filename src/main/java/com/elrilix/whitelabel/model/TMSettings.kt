/*
 * Holds a settings id and markup value, both nullable and defaulting to null.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

data class TMSettings(
        @SerializedName("id") var id: Long? = null,
        @SerializedName("markup") var markup: Float? = null
)
