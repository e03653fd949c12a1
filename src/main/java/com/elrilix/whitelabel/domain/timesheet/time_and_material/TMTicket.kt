/*
 * Holds one ticket as nullable fields; TMUseCase sends it through NetworkService.postTMTicket.
 */
package com.elrilix.whitelabel.domain.timesheet.time_and_material

import com.google.gson.annotations.SerializedName

data class TMTicket(
        val id: Long?,
        val project: Long?,
        val date: String?,
        @SerializedName("client_po") var clientPO: String?,
        val description: String?,
        val completed: Boolean?,
        @SerializedName("grand_total") var grandTotal: Float?,
        val markup: Float?,
        val user: Long?,
        val signature: Long?,
        val number: String?,
        val signature_name: String?
)
