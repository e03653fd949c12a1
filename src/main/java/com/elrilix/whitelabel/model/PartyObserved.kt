package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

/**
 * A named party that can be observed in answers. user is the user who added the name; a party
 * without a user is offered to everyone.
 */
data class PartyObserved(
    override var _id: Long?,
    override var id: Long?,
    var name: String,
    val user: Long?,
    @SerializedName("deleted") override var isDeleted: Boolean,
    @SerializedName("is_active") var active: Boolean,
    @SerializedName("date_created") val createdAt: ISO8601Date?,
    @SerializedName("date_updated") override var updatedAt: ISO8601Date?,
    override var dirtyAt: Long?,
    @SerializedName("fieldmeta") var metadata: MutableMap<String, MetaInfo>? = mutableMapOf()
) : DirtyStateDbModel, ActiveModel, DeleteableModel, UpdatedAtModel {

    /**
     * ActiveModel's isActive has no field of its own. It reads active, which Gson fills from
     * "is_active", so setting active also changes isActive.
     */
    override val isActive: Boolean
        get() = active
}
