/*
 * Time-sheet owner as Gson maps it; employee_id is a String, separate from the numeric id.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

data class TimeSheetUser (
    @SerializedName("id") val id: Long?,
    @SerializedName("employee_id") val employee_id: String?,
    @SerializedName("first_name") val first_name: String?,
    @SerializedName("last_name") val last_name: String?,
)
