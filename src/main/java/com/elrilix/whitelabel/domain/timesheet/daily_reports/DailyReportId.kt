/*
 * Holds the id returned after posting a daily report, null by default.
 */
package com.elrilix.whitelabel.domain.timesheet.daily_reports

data class DailyReportId(
    val id: Long? = null
)
