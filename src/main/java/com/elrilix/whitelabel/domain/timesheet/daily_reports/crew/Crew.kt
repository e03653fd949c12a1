/*
 * Request body for posting one crew entry; Gson writes hoursWorked and crewCategory under the
 * snake_case keys hours_worked and crew_category.
 */
package com.elrilix.whitelabel.domain.timesheet.daily_reports.crew

import com.google.gson.annotations.SerializedName

data class Crew(
    val id:Long?,
    @SerializedName("hours_worked")
    val hoursWorked:Float?,
    @SerializedName("crew_category")
    val crewCategory:Long?,
    val user:Long?,
    val report:Long?
)
