/*
 * Describes a payroll-period time sheet parsed by Gson, bundling per-day hours, supervisor, user
 * and timecards. It also implements the shared model interfaces, so the local and server ids,
 * active and deleted flags, updatedAt and dirtyAt are overrides.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

/**
 * timecardList is a MutableList, so timecards can be added or removed in place, unlike the
 * read-only hoursByDayList.
 */
data class TimeSheet(
    override var _id: Long?,
    override var id: Long?,
    @SerializedName("payroll_period_start") var payrollStart: String?,
    @SerializedName("payroll_period_end") var payrollEnd: String?,
    @SerializedName("stage_value") var stage_value: String?,
    @SerializedName("hours") var hours: Float?,
    @SerializedName("hours_by_day") var hoursByDayList: List<HoursByDay>?,
    @SerializedName("supervisor") var supervisor: TimeSheetSupervisor?,
    @SerializedName("user") var user: TimeSheetUser?,
    @SerializedName("timecards") var timecardList: MutableList<TimeCard>?,
    @SerializedName("stage") var stage: String?,
    @SerializedName("signature") var signature: Long?,
    override val isActive: Boolean,
    override val isDeleted: Boolean,
    override var updatedAt: ISO8601Date?,
    override var dirtyAt: Long?
) : ExternalDbModel, ActiveModel, DeleteableModel, UpdatedAtModel, DirtyStateDbModel
