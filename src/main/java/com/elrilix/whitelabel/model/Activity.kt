/*
 * Maps one activity record to and from JSON through Gson; any absent key leaves its field null.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

data class Activity(
    var id: Long?,
    @SerializedName("costcode")
    val costcode: Long?,
    @SerializedName("timecard")
    var timeCard: Long?,
    @SerializedName("duration")
    val duration: Float?
)
