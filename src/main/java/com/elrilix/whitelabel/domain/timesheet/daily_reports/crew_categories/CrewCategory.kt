/*
 * One crew category as sent by the server, with its deleted flag.
 */
package com.elrilix.whitelabel.domain.timesheet.daily_reports.crew_categories

data class CrewCategory(
    val id:Long,
    val name:String,
    val deleted:Boolean
)
