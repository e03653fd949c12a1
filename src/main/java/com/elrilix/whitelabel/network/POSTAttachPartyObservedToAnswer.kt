/*
 * Pairs one answer id with one party_observed id, both Long, for Gson JSON mapping.
 */
package com.elrilix.whitelabel.network

import com.google.gson.annotations.SerializedName

data class POSTAttachPartyObservedToAnswer(
    @SerializedName("answer")
    val answer: Long,

    @SerializedName("party_observed")
    val party_observed:Long,
)
