/*
 * JSON form of a party-observed answer: id and isDeleted are mutable, and userId serializes as
 * "user".
 */
package com.elrilix.whitelabel.network

import com.google.gson.annotations.SerializedName

data class PUTPartyObservedAnswerBody(var id: Long?, @SerializedName("name") val name: String, @SerializedName("user") val userId: Long, @SerializedName("deleted") var isDeleted: Boolean)
