/*
 * Holds one report record that Gson maps to and from JSON, using the SerializedName keys where
 * they differ from the property names, such as "date_created", "form" and "lon". It fills the
 * identity, dirty-timestamp, temporary and synchronised members required by SynchronizedDbModel
 * and UpdatedAtModel.
 */
package com.elrilix.whitelabel.model

import com.elrilix.whitelabel.util.JsonIgnore
import com.google.gson.annotations.SerializedName

/**
 * Because this is a data class, equals, hashCode and copy use every constructor property,
 * including mutable ones such as visible and metadata. Changing one of them changes hashCode, so a
 * Report already stored in a HashSet or used as a map key may no longer be found.
 */
data class Report(
    override var _id: Long?,

    override var id: Long?,

    override var dirtyAt: Long?,

    @SerializedName("date_created")
    val createdAt: ISO8601Date,

    @SerializedName("date_updated")
    override var updatedAt: ISO8601Date?,

    @SerializedName("form")
    val externalFormId: Long,

    @SerializedName("project")
    val externalProjectId: Long,

    @SerializedName("user")
    val userId: Long,

    @SerializedName("client_object_key")
    val clientObjectKey: String,

    @JsonIgnore
    override var temporary: Boolean = false,

    @JsonIgnore
    val deleted: Boolean? = false,

    @JsonIgnore
    var visible: Boolean = false,

    override var synchronised: Boolean = false,

    var lat: Double? = null,

    @SerializedName("lon")
    var lng: Double? = null,

    @SerializedName("location_radius")
    var locationRadius: Double? = null,

    @SerializedName("location_age")
    var locationAge: Double? = null,

    @SerializedName("application")
    var applicationId: Long = 0,

    @SerializedName("fieldmeta")
    var metadata: MutableMap<String, MetaInfo>? = mutableMapOf(),

    var requiredAlert: Boolean,

    var isNew: Boolean = false
) : SynchronizedDbModel, UpdatedAtModel
