/*
 * A project offered in daily reports, as Gson decodes it with snake_case keys mapped to camelCase
 * fields; number, city, state and zip code are nullable.
 */
package com.elrilix.whitelabel.domain.timesheet.daily_reports.projects

import com.google.gson.annotations.SerializedName

data class DailyReportProject(
        val id: Long,
        val name: String,
        val address: String,
        @SerializedName("contact_name")
        val contactName: String,
        @SerializedName("is_active")
        val isActive: Boolean,
        @SerializedName("client_name")
        val clientName: String,
        val number: String?,
        val city: String?,
        val state: String?,
        @SerializedName("zip_code")
        val zipCode: String?
)
