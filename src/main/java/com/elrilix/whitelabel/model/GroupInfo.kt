/*
 * Gson model of a group, where the JSON key "form" fills formId.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

data class GroupInfo (
        val id: Int,
        val name: String,
        val deleted: Boolean,
        @SerializedName("form")
        val formId: Int
)
