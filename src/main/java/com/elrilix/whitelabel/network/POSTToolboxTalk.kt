/*
 * Describes the JSON form of a toolbox talk for Gson, with @SerializedName giving the JSON key
 * wherever it differs from the Kotlin property name. The secondary constructor builds it from a
 * ToolboxTalk, which supplies the dates, IDs, location and deletion state. The caller passes the
 * application, client ID, field metadata and the ID lists for photos, notes and signatures
 * separately. Those IDs therefore have to be known before an instance can be built.
 */
package com.elrilix.whitelabel.network

import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.MetaInfo
import com.elrilix.whitelabel.model.ToolboxTalk
import com.google.gson.annotations.SerializedName

/**
 * id, endDate, the four location values and dateCreated may be null. lng is written under the key
 * "lon" and metadata under "fieldmeta". metadata is a nullable var that defaults to an empty
 * mutable map when not passed.
 */
data class POSTToolboxTalk(val application: Long,
                           val id: Long?,
                           @SerializedName("start_date")
                           val startDate: ISO8601Date,
                           @SerializedName("end_date")
                           val endDate: ISO8601Date?,
                           @SerializedName("client_object_key")
                           val clientObjectKey: String,
                           @SerializedName("project")
                           val externalProjectId: Long,
                           @SerializedName("topic")
                           val externalTopicId: Long,
                           @SerializedName("user")
                           val externalUserId: Long,
                           @SerializedName("client")
                           val clientID: Long,
                           val lat: Double?,
                           @SerializedName("lon")
                           val lng: Double?,
                           @SerializedName("location_radius")
                           val locationRadius: Double?,
                           @SerializedName("location_age")
                           val locationAge: Double?,
                           val photos: List<Long>,
                           val notes: List<Long>,
                           val signatures: List<Long>,
                           @SerializedName("is_active")
                           val isActive: Boolean,
                           @SerializedName("deleted")
                           val isDeleted: Boolean,
                           @SerializedName("date_created")
                           val dateCreated: ISO8601Date?,
                           @SerializedName("fieldmeta")
                           var metadata: Map<String, MetaInfo>? = mutableMapOf()
) {
    // isActive is always the negation of talk.isDeleted, so a deleted talk gives isActive false
    // and isDeleted true. talk.createdAt becomes dateCreated, and the images list fills photos.
    constructor(application: Long,
                talk: ToolboxTalk,
                images: List<Long>,
                notes: List<Long>,
                signatures: List<Long>,
                clientID: Long,
                metadata: Map<String, MetaInfo>
    ) : this(
            application = application,
            id = talk.id,
            startDate = talk.startDate,
            endDate = talk.endDate,
            clientObjectKey = talk.clientObjectKey,
            externalProjectId = talk.externalProjectId,
            externalTopicId = talk.externalTopicId,
            externalUserId = talk.externalUserId,
            clientID = clientID,
            lat = talk.lat,
            lng = talk.lng,
            locationRadius = talk.locationRadius,
            locationAge = talk.locationAge,
            photos = images,
            notes = notes,
            signatures = signatures,
            isActive = !talk.isDeleted,
            isDeleted = talk.isDeleted,
            dateCreated = talk.createdAt,
            metadata = metadata
    )
}
