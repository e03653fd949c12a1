/*
 * Describes a sketch attached to an owner record of a given SketchOwnerType, with Gson reading
 * printed_name, deleted and fieldmeta into name, isDeleted and metadata.
 */
package com.elrilix.whitelabel.model

import com.elrilix.whitelabel.util.JsonIgnore
import com.google.gson.annotations.SerializedName

data class Sketch(override var _id: Long?, override var id: Long?,
                       override var dirtyAt: Long?,
                       @SerializedName("printed_name")
                       val name: String?, @JsonIgnore var ownerId: Long?,
                       @JsonIgnore var ownerType: SketchOwnerType,
                       @JsonIgnore var externalImageId: Long?,
                       @SerializedName("deleted")
                       var isDeleted: Boolean? = false,
                       var image: Image? = null,
                       @SerializedName("fieldmeta")
                       var metadata: MutableMap<String, MetaInfo>? = mutableMapOf()): DirtyStateDbModel {
    /**
     * Treats a null deleted flag as false, so callers always get a plain Boolean.
     */
    fun isDeleted(): Boolean = isDeleted ?: false
}
