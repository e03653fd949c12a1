package com.elrilix.whitelabel.model

import com.elrilix.whitelabel.util.JsonIgnore
import com.google.gson.annotations.SerializedName

/**
 * Locally editable signature synced by dirtyAt; owner and external image links are stored locally
 * only and left out of JSON.
 */
data class Signature(
        override var _id: Long?,

        override var id: Long?,

        //Indicates that this has been locally edited and needs to be synced with the server.
        override var dirtyAt: Long?,

        //The name printed with the signature, if applicable
        @SerializedName("printed_name")
        val name: String?,

        //What model this signature is associated with, if anything
        @JsonIgnore
        var ownerId: Long?,
        @JsonIgnore
        var ownerType: SignatureOwnerType,

        @JsonIgnore
        var externalImageId: Long?,

        @SerializedName("deleted")
        var isDeleted: Boolean? = false,
        var image: Image? = null,

        @SerializedName("fieldmeta")
        var metadata: MutableMap<String, MetaInfo>? = linkedMapOf()
) : DirtyStateDbModel {

    // True only when the deleted flag is present and set
    fun isDeleted(): Boolean {
        return isDeleted != null && isDeleted!!
    }

    /**
     * Delegates to Any, so equality and hashing use object identity, not the data class fields.
     */
    override fun equals(other: Any?): Boolean {
        return super.equals(other)
    }

    override fun hashCode(): Int {
        return super.hashCode()
    }
}
