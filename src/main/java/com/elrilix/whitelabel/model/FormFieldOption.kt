/*
 * An answer choice of a form field, read by Gson, which may own nested fields.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

data class FormFieldOption(
        val id: Long,
        val order: Int,
        val name: String,
        @SerializedName("deleted")
        val isDeleted: Boolean,
        @SerializedName("nested_fields")
        val nestedFields: List<FormField>?,
        val default: Boolean
) {
    /**
     * Returns just the name instead of the data class dump, so printing an option shows its label.
     */
    override fun toString(): String {
        return name
    }
}
