package com.elrilix.whitelabel.model

import com.elrilix.whitelabel.util.JsonIgnore
import com.google.gson.annotations.SerializedName

/**
 * A note on an answer. answerId is the local answer row and stays local; the answer goes out under
 * "answer" through externalAnswerId.
 */
data class Note(
        override var _id: Long?,
        override var id: Long?,
        override var dirtyAt: Long?,
        @SerializedName("is_visible") var isVisible: Boolean?,
        @SerializedName("external_contact") override var externalContact: ExternalContact?,
        @SerializedName("user") override val author: Author?,
        @JsonIgnore override var answerId: Long?,
        @SerializedName("answer") var externalAnswerId: Long?,
        @SerializedName("deleted") override var isDeleted: Boolean,
        @SerializedName("date_updated") override val updatedAt: ISO8601Date?,
        @SerializedName("date_created") override val createdAt: ISO8601Date?,
        override var text: String,
        @SerializedName("fieldmeta") var metadata: MutableMap<String, MetaInfo>? = mutableMapOf()
) : TextModel {

    /**
     * A new note, not stored yet and not deleted, linked to the answer by its local and api ids.
     */
    constructor(visible: Boolean, author: Author, answerId: Long?, answerApiId: Long?,
                createdAt: ISO8601Date, updatedAt: ISO8601Date, body: String)
            : this(null, null, null, visible, null, author, answerId, answerApiId, false, updatedAt, createdAt, body)
}
