/*
 * Gson-mapped time-card settings; the JSON key prompts fills notePromptsList, and every field
 * defaults to null.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

data class TimeCardSettings(
    @SerializedName("id") var id: Long? = null,
    @SerializedName("text") var text: String? = null,
    @SerializedName("meal_duration") var mealDuration: Int? = null,
    @SerializedName("prompts") var notePromptsList: List<String>? = null
)
