/*
 * Describes one time card as Gson reads it from JSON: clock-in, meal start, meal end and
 * clock-out, each stored as a latitude, a longitude and an ISO8601Date timestamp, alongside
 * status, user, supervisor, parent timesheet and last update time.
 */
package com.elrilix.whitelabel.network

import com.elrilix.whitelabel.model.ISO8601Date
import com.google.gson.annotations.SerializedName

data class TimeCardResponse(
    @SerializedName("id")
    val id: Long?,
    @SerializedName("timesheet")
    val timesheet: Long?,
    @SerializedName("application")
    val appId: Long,
    @SerializedName("in_lat")
    val inLat: Double?,
    @SerializedName("in_lon")
    val inLon: Double?,
    @SerializedName("time_in")
    val inTime: ISO8601Date?,
    @SerializedName("meal_in_lat")
    val mealInLat: Double?,
    @SerializedName("meal_in_lon")
    val mealInLon: Double?,
    @SerializedName("meal_in")
    val mealInTime: ISO8601Date?,
    @SerializedName("meal_out_lat")
    val mealOutLat: Double?,
    @SerializedName("meal_out_lon")
    val mealOutLon: Double?,
    @SerializedName("meal_out")
    val mealOutTime: ISO8601Date?,
    @SerializedName("out_lat")
    val outLat: Double?,
    @SerializedName("out_lon")
    val outLon: Double?,
    @SerializedName("time_out")
    val outTime: ISO8601Date?,
    @SerializedName("status")
    val status: String?,
    @SerializedName("user")
    val userId: Long?,
    @SerializedName("supervisor")
    val supervisor: Long?,
    @SerializedName("date_updated")
    val updatedAt: ISO8601Date?
)
