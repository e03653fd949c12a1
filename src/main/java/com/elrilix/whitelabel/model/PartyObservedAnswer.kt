/*
 * Holds one text answer attached to a party-observed record. Gson serialized names map its JSON
 * keys onto the TextModel properties it overrides and onto its own fields.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON key answer fills externalAnswerId, while answerId carries no SerializedName. client
 * defaults to -1 and metadata to an empty map.
 */
data class PartyObservedAnswer(
    override var _id: Long?,
    override var id: Long?,
    override var dirtyAt: Long?,
    var isVisible: Boolean?,
    override var externalContact: ExternalContact?,
    override val author: Author?,
    var client: Long? = -1L,
    override var answerId: Long?,
    @SerializedName("answer") var externalAnswerId: Long?,
    @SerializedName("party_observed") var partyObserved: PartyObserved?,
    @SerializedName("deleted") override var isDeleted: Boolean,
    @SerializedName("date_updated") override val updatedAt: ISO8601Date?,
    @SerializedName("date_created") override val createdAt: ISO8601Date?,
    override var text: String,
    @SerializedName("fieldmeta") var metadata: MutableMap<String, MetaInfo>? = mutableMapOf(),
) : TextModel
