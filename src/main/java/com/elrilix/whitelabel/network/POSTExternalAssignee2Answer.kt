/*
 * Gson request body that links an external contact to an answer under snake_case keys; the
 * secondary constructor copies its fields from an ExAssignee2Answer model.
 */
package com.elrilix.whitelabel.network

import com.elrilix.whitelabel.model.ExAssignee2Answer
import com.elrilix.whitelabel.model.ISO8601Date
import com.google.gson.annotations.SerializedName

data class POSTExternalAssignee2Answer(
        @SerializedName("date_created") val createdAt: ISO8601Date,
        @SerializedName("deleted") var isDeleted: Boolean = false,
        @SerializedName("answer") var answerId: Long,
        @SerializedName("isResponded") var isResponded: Boolean? = false,
        @SerializedName("external_contact") var externalContactId: Long
) {
    /**
     * Both answerId and userId must be non-null on the source model or the !! throws
     * NullPointerException; userId is sent as external_contact.
     */
    constructor(exAssignee: ExAssignee2Answer) : this(
            createdAt = exAssignee.createdAt,
            isDeleted = exAssignee.isDeleted,
            answerId = exAssignee.answerId!!,
            isResponded = exAssignee.isResponded,
            externalContactId = exAssignee.userId!!
    )
}
