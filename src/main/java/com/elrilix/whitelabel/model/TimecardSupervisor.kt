package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

/**
 * The supervisor of a time card, referenced by id only.
 */
data class TimecardSupervisor(
    @SerializedName("id") val id: Long?
)
