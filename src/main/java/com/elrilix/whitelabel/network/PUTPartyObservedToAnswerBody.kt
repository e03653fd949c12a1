/*
 * Gson payload that links a party_observed id to an answer id, carrying a deleted flag and a
 * per-field MetaInfo map under fieldmeta.
 */
package com.elrilix.whitelabel.network

import com.elrilix.whitelabel.model.MetaInfo
import com.google.gson.annotations.SerializedName

/**
 * Only isDeleted is non-null; metadata defaults to an empty mutable map unless a caller passes a
 * map or null.
 */
data class PUTPartyObservedToAnswerBody(
	var id: Long?,
	@SerializedName("answer")
	var externalAnswerId: Long?,
	@SerializedName("party_observed")
	var partyObserved: Long?,
	@SerializedName("deleted")
	var isDeleted: Boolean,
	@SerializedName("fieldmeta")
	var metadata: Map<String, MetaInfo>? = mutableMapOf(),
)
