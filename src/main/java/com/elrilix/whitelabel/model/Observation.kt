package com.elrilix.whitelabel.model

import com.elrilix.whitelabel.util.JsonIgnore
import com.google.gson.annotations.SerializedName

/**
 * An observation of one category on a project; its answers point at it. It is the root of its
 * sync tree. A temporary observation was opened but not saved yet. questions holds the ids of the
 * questions shown when it was saved.
 */
data class Observation(
    override var _id: Long?,
    override var id: Long?,
    override var dirtyAt: Long?,
    var user: Author?,
    @SerializedName("date_created") val createdAt: ISO8601Date?,
    @SerializedName("date_updated") override var updatedAt: ISO8601Date?,
    val project: MinimalProject,
    val category: Category,
    @SerializedName("client_object_key") var clientObjectKey: String,
    override var synchronised: Boolean,
    var lat: Double?,
    @SerializedName("lon") var lng: Double?,
    @SerializedName("location_radius") var locationRadius: Double?,
    @SerializedName("location_age") var locationAge: Double?,
    var questions: List<Long>,
    @JsonIgnore override var temporary: Boolean = false,
    var signatures: List<Signature> = listOf(),
    var observation_notes: List<ObservationNote>? = listOf(),
    var deleted: Boolean = false,
    @SerializedName("fieldmeta") var metadata: MutableMap<String, MetaInfo>? = mutableMapOf()
) : SynchronizedDbModel, UpdatedAtModel
