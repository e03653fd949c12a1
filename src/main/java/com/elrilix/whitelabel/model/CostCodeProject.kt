/*
 * Holds the project nested inside a cost code's JSON, with each field mapped by Gson to its
 * snake_case key and null when that key is missing.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

data class CostCodeProject(
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("id")
    var id: Long? = null,
    @SerializedName("address")
    var address: String? = null,
    @SerializedName("contact_name")
    var contactName: String? = null,
    @SerializedName("is_active")
    var isActive: Boolean? = null,
    @SerializedName("contractor")
    var contractor: String? = null,
    @SerializedName("number")
    var number: String? = null
) {
    /**
     * Builds "number name" with a single space, using empty text for a null part; for example,
     * number "17" and name "Main" give "17 Main".
     */
    override fun toString(): String {
        return (number ?: "") + " " + (name ?: "")
    }
}
