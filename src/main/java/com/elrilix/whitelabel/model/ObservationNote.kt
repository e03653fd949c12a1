package com.elrilix.whitelabel.model

import com.elrilix.whitelabel.util.JsonIgnore
import com.google.gson.annotations.SerializedName

/**
 * A note on a whole observation. Like the answer notes it keeps the local parent row in answerId
 * (here the observation's _id), which stays local; the observation goes out under "observation".
 */
data class ObservationNote(
        override var _id: Long?,
        override var id: Long?,
        override var dirtyAt: Long?,
        @SerializedName("is_visible") var isVisible: Boolean?,
        @SerializedName("external_contact") override var externalContact: ExternalContact?,
        @SerializedName("user") override val author: Author?,
        @JsonIgnore override var answerId: Long?,
        @SerializedName("observation") var externalObservationId: Long?,
        @SerializedName("deleted") override var isDeleted: Boolean,
        @SerializedName("date_updated") override val updatedAt: ISO8601Date?,
        @SerializedName("date_created") override val createdAt: ISO8601Date?,
        override var text: String,
        @SerializedName("fieldmeta") var metadata: MutableMap<String, MetaInfo>? = mutableMapOf()
) : TextModel {

    /**
     * A new note, not stored yet and not deleted, linked to the observation by its local and api
     * ids.
     */
    constructor(visible: Boolean, author: Author, observationId: Long?, observationApiId: Long?,
                createdAt: ISO8601Date, updatedAt: ISO8601Date, body: String)
            : this(null, null, null, visible, null, author, observationId, observationApiId, false, updatedAt, createdAt, body)
}
