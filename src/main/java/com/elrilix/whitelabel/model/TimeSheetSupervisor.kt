/*
 * Supervisor attached to a time sheet, mapped by Gson from id, first_name and last_name.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

data class TimeSheetSupervisor(
    @SerializedName("id") val id: Long?,
    @SerializedName("first_name") val first_name: String?,
    @SerializedName("last_name") val last_name: String?,
)
