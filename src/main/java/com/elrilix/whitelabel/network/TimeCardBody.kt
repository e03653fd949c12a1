/*
 * Describes one time card as a flat Gson object. Clock-in, meal-in, meal-out and clock-out each
 * pair a latitude, a longitude and a time string, alongside timesheet, application, user,
 * supervisor, status and timezone fields.
 */
package com.elrilix.whitelabel.network

import com.google.gson.annotations.SerializedName

/**
 * Only appId is non-null, so a caller can leave any punch or its coordinates null. Times are plain
 * strings and are neither parsed nor checked here.
 */
data class TimeCardBody(
    @SerializedName("timesheet")
    val timesheet: Long?,
    @SerializedName("application")
    val appId: Long,
    @SerializedName("in_lat")
    val inLat: Double?,
    @SerializedName("in_lon")
    val inLon: Double?,
    @SerializedName("time_in")
    val inTime: String?,
    @SerializedName("meal_in_lat")
    val mealInLat: Double?,
    @SerializedName("meal_in_lon")
    val mealInLon: Double?,
    @SerializedName("meal_in")
    val mealInTime: String?,
    @SerializedName("meal_out_lat")
    val mealOutLat: Double?,
    @SerializedName("meal_out_lon")
    val mealOutLon: Double?,
    @SerializedName("meal_out")
    val mealOutTime: String?,
    @SerializedName("out_lat")
    val outLat: Double?,
    @SerializedName("out_lon")
    val outLon: Double?,
    @SerializedName("time_out")
    val outTime: String?,
    @SerializedName("status")
    val status: String?,
    @SerializedName("user")
    val userId: Long?,
    @SerializedName("supervisor")
    val supervisor: Long?,
    @SerializedName("timezone")
    val timezone: String?
)
