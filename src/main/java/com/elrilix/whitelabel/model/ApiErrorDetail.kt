/*
 * Holds an API error body; either field is null when the JSON omits it.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

data class ApiErrorDetail(
    val detail: String?,
    @SerializedName("non_field_errors")
    val nonFieldErrors: List<String>?
)
