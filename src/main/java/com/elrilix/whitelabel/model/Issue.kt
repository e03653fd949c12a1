/*
 * Holds an issue linked to an answer through externalAnswerId; resolvedAt stays null while no
 * end_date is present.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

data class Issue (
    override var _id: Long?,
    override var id: Long?,
    @SerializedName("date_updated") override var updatedAt: ISO8601Date?,
    @SerializedName("answer") val externalAnswerId: Long,
    @SerializedName("date_created") val createdAt: ISO8601Date,
    @SerializedName("end_date") var resolvedAt: ISO8601Date?
) : ExternalDbModel, UpdatedAtModel
