/*
 * Maps a timesheet to the JSON keys given by its @SerializedName annotations, with the payroll
 * period bounds held as raw strings rather than parsed dates.
 */
package com.elrilix.whitelabel.network

import com.google.gson.annotations.SerializedName

/**
 * clientId and appId are the only non-nullable fields.
 */
data class TimeSheetBody(
    @SerializedName("id")
    val id: Long?,
    @SerializedName("payroll_period_start")
    val payrollPeriodStart: String?,
    @SerializedName("payroll_period_end")
    val payrollPeriodEnd: String?,
    @SerializedName("stage")
    val stage: String?,
    @SerializedName("supervisor")
    val supervisor: Long?,
    @SerializedName("user")
    val userId: Long?,
    @SerializedName("client")
    val clientId: Long,
    @SerializedName("application")
    val appId: Long,
    @SerializedName("signature")
    val signature: Long?
)
