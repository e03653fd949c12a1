/*
 * Gson model for one day's entry, where every field is nullable and hours and greenCheck can be
 * reassigned.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

data class HoursByDay(
        @SerializedName("date")
        val date : String?,
        @SerializedName("weekday")
        val weekday : String?,
        @SerializedName("hours")
        var hours : Float?,
        @SerializedName("green_check")
        var greenCheck : Boolean?
)
