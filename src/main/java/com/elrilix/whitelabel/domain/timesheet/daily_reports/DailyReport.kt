/*
 * Carries one daily report for posting to the server. Every field is a nullable var, and Gson
 * reads and writes the three annotated fields under snake_case JSON keys such as total_workers.
 */
package com.elrilix.whitelabel.domain.timesheet.daily_reports

import com.google.gson.annotations.SerializedName

data class DailyReport(
        var date: String?,

        var weather: String?,

        var work: String?,

        @SerializedName("total_workers")
        var totalWorkers: Long?,

        @SerializedName("total_hours")
        var totalHours: Long?,

        var project: Long?,

        var user: Long?,

        @SerializedName("user_name")
        var userName: String?,

        var signature: Long?
)
