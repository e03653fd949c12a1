/*
 * Describes one time card both as a Room table row and as a Gson-mapped JSON object. It holds
 * timestamps for clocking in, clocking out and the meal break, each with its own latitude and
 * longitude, plus status, user, supervisor and activities. Room generates the local key _id, which
 * is kept separate from id.
 */
package com.elrilix.whitelabel.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import java.util.Date

@Entity(ignoredColumns = ["greenCheck"])
data class TimeCard (
    @PrimaryKey(autoGenerate = true) override var _id: Long?,
    override var id: Long?,
    @SerializedName("time_in") var inDate: Date?,
    @SerializedName("meal_in") var mealIn: Date?,
    @SerializedName("meal_out") var mealOut: Date?,
    @SerializedName("time_out") var outDate: Date?,
    @SerializedName("supervisor") var supervisor: TimecardSupervisor?,
    @SerializedName("timesheet_id") var timesheetId: Long?,
    @SerializedName("in_lat") var inLat: Double?,
    @SerializedName("in_lon") var inLon: Double?,
    @SerializedName("meal_in_lat") var mealInLat: Double?,
    @SerializedName("meal_in_lon") var mealInLon: Double?,
    @SerializedName("out_lat") var outLat: Double?,
    @SerializedName("out_lon") var outLon: Double?,
    @SerializedName("meal_out_lat") var mealOutLat: Double?,
    @SerializedName("meal_out_lon") var mealOutLon: Double?,
    @SerializedName("status") var status: String?,
    @SerializedName("user") var user: TimecardUser?,
    @SerializedName("green_check") var greenCheck: Boolean?,
    @SerializedName("activities") var activities: List<Activity>?,
    @SerializedName("timezone") var timezone: String?,
    override val isActive: Boolean,
    override val isDeleted: Boolean,
    override var updatedAt: ISO8601Date?,
    override var dirtyAt: Long?,
    @Ignore var day: Day? = null,
    var date: Long? = null,
    @Ignore var notes: List<TimeCardNote>? = null
): ExternalDbModel, ActiveModel, DeleteableModel, UpdatedAtModel, DirtyStateDbModel
