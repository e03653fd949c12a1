package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

/**
 * The employee a time card belongs to, referenced by id only.
 */
data class TimecardUser(
    @SerializedName("employee_id") val employee_id: Long?
)
