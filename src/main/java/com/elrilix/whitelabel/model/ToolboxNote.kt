package com.elrilix.whitelabel.model

import com.elrilix.whitelabel.util.JsonIgnore
import com.google.gson.annotations.SerializedName

/**
 * A note on a toolbox talk. answerId holds the talk's local _id and stays local; the talk goes out
 * under "toolbox" through externalAnswerId.
 */
data class ToolboxNote(
        override var _id: Long?,
        override var id: Long?,
        override var dirtyAt: Long?,
        @SerializedName("is_visible") var isVisible: Boolean?,
        @SerializedName("external_contact") override var externalContact: ExternalContact?,
        @SerializedName("user") override val author: Author?,
        @JsonIgnore override var answerId: Long?,
        @SerializedName("toolbox") var externalAnswerId: Long?,
        @SerializedName("deleted") override var isDeleted: Boolean,
        @SerializedName("date_updated") override val updatedAt: ISO8601Date?,
        @SerializedName("date_created") override val createdAt: ISO8601Date?,
        override var text: String,
        @SerializedName("fieldmeta") var metadata: MutableMap<String, MetaInfo>? = mutableMapOf()
) : TextModel
