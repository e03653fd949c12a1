/*
 * Holds terms text with its id and an Int settings value, all defaulting to null.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

data class TMTerms(
        @SerializedName("id") var id: Long? = null,
        @SerializedName("text") var text: String? = null,
        @SerializedName("settings") var settings: Int? = null
)
