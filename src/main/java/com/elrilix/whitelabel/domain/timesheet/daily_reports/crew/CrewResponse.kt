/*
 * Server reply to a crew post; it mirrors Crew except that hours_worked is read as a String, not a
 * Float.
 */
package com.elrilix.whitelabel.domain.timesheet.daily_reports.crew

import com.google.gson.annotations.SerializedName

data class CrewResponse(
    val id:Long?,
    @SerializedName("hours_worked")
    val hoursWorked:String?,
    @SerializedName("crew_category")
    val crewCategory:Long?,
    val user:Long?,
    val report:Long?

)
