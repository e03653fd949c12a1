package com.elrilix.whitelabel.model

import com.elrilix.whitelabel.util.JsonIgnore
import com.google.gson.annotations.SerializedName

/**
 * A toolbox talk held by a user on a project about one topic; project, topic and user are server
 * ids. It is the root of its sync tree (notes, photos, signatures). A temporary talk was opened but
 * has no content yet and is not posted.
 */
data class ToolboxTalk(
    override var _id: Long?,
    override var id: Long?,
    override var dirtyAt: Long?,
    @SerializedName("deleted") override var isDeleted: Boolean,
    @SerializedName("date_created") val createdAt: ISO8601Date,
    @SerializedName("date_updated") override var updatedAt: ISO8601Date?,
    @SerializedName("start_date") var startDate: ISO8601Date,
    @SerializedName("end_date") var endDate: ISO8601Date?,
    @SerializedName("client_object_key") val clientObjectKey: String,
    @SerializedName("project") var externalProjectId: Long,
    @SerializedName("topic") var externalTopicId: Long,
    @SerializedName("user") var externalUserId: Long,
    override var synchronised: Boolean,
    var lat: Double?,
    @SerializedName("lon") var lng: Double?,
    @SerializedName("location_radius") var locationRadius: Double?,
    @SerializedName("location_age") var locationAge: Double?,
    @JsonIgnore override var temporary: Boolean = false,
    var notes: List<ToolboxNote> = listOf(),
    var photos: List<Image> = listOf(),
    var signatures: List<Signature> = listOf(),
    @SerializedName("fieldmeta") var metadata: MutableMap<String, MetaInfo>? = mutableMapOf()
) : SynchronizedDbModel, DeleteableModel, UpdatedAtModel
