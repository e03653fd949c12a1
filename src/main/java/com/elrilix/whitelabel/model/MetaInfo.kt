/*
 * Update metadata with snake_case JSON keys; updateTime defaults to the formatted current time at
 * construction.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

data class MetaInfo (
    @SerializedName("last_updated_by_user_id")
    var userId: Long? = null,
    @SerializedName("last_updated")
    var updateTime: String = ISO8601Date.formatMetadataNow()
)
