/*
 * Groups observation ids, PartyName entries and an application id for Gson JSON mapping.
 */
package com.elrilix.whitelabel.network

import com.elrilix.whitelabel.viewmodel.PartyName
import com.google.gson.annotations.SerializedName

/**
 * allowPartyNA defaults to false, keyed allow_no_party_observed.
 */
data class POSTBatchReport(
    val observations: List<Long>,

    @SerializedName("parties_observed")
    val parties: List<PartyName>,

    @SerializedName("allow_no_party_observed")
    val allowPartyNA: Boolean = false,

    @SerializedName("application")
    val application: Long,
)
