/*
 * Holds one cost code read from JSON through Gson, with each field mapped to its snake_case key
 * and left null when that key is absent; its project arrives as a nested CostCodeProject.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

data class CostCode(
    @SerializedName("id")
    var id: Long? = null,
    @SerializedName("project")
    var project: CostCodeProject? = null,
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("costcode_code")
    var costcodeCode: String? = null,
    @SerializedName("sage_id")
    var sageId: String? = null,
    @SerializedName("date_updated")
    var dateUpdated: String? = null,
    @SerializedName("client")
    var client: Int? = null,
    @SerializedName("ticket")
    var ticket: String? = null
) {
    /**
     * Puts a space between code and name and turns a null part into nothing, so code "01-100" with
     * name "Labor" gives "01-100 Labor".
     */
    override fun toString(): String {
        return (costcodeCode ?: "") + " " + (name ?: "")
    }
}
