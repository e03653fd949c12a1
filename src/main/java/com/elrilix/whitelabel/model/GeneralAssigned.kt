/*
 * Holds one assignee record that Gson fills from snake_case keys. It derives a display label and a
 * parsed creation date from those fields. The label depends on whether exAssignee is set.
 */
package com.elrilix.whitelabel.model

import com.elrilix.whitelabel.util.JsonIgnore
import com.google.gson.annotations.SerializedName

data class GeneralAssigned(
        @SerializedName("first_name")
        var firstName: String?,
        @SerializedName("last_name")
        var lastName: String?,
        @SerializedName("email")
        var email: String?,
        @SerializedName("company_name")
        var company: String?,
        @SerializedName("date_created")
        val date: String,
        @JsonIgnore
        val inAssignee: InAssignee2Answer? = null,
        @JsonIgnore
        val exAssignee: ExAssignee2Answer? = null
) {
    /**
     * Parses with the thread-local full ISO format, so date must match
     * "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ" (microseconds); a mismatch throws ParseException.
     */
    val updatedAt: ISO8601Date get() {
        return ISO8601Date(ISO8601Date.dateFormat.parse(date))
    }

    /**
     * inAssignee is never read here. An external assignee whose name parts and company are all
     * blank shows only its email. A null part in the other forms prints as "null" through the
     * string template.
     */
    val text: String get() {
        return if (exAssignee != null) {
            if (isEmpty()) {
                "(Ext) $email"
            } else {
                "(Ext) $firstName $lastName, $company"
            }
        } else {
            "$firstName $lastName, $company"
        }
    }

    /**
     * Returns true only when firstName, lastName and company are all null or empty.
     */
    private fun isEmpty(): Boolean {
        if (!firstName.isNullOrEmpty()) {
            return false
        }
        if (!lastName.isNullOrEmpty()) {
            return false
        }
        if (company.isNullOrEmpty()) {
            return true
        }
        return false
    }
}
