/*
 * Holds a lesson record with its classification, priority, location, images and field metadata,
 * mapped from JSON keys by Gson and filling the sync, active, delete and updated-at contracts.
 * synchronised and temporary default to false, images to an empty list and metadata to an empty
 * mutable map.
 */
package com.elrilix.whitelabel.model

import com.elrilix.whitelabel.util.JsonIgnore
import com.google.gson.annotations.SerializedName

/**
 * Contains all the fields for a Lesson object.
 */
data class Lesson (

    override var _id: Long?,
    override var id: Long?,
    override var dirtyAt: Long?,
    @SerializedName("date_updated") override var updatedAt: ISO8601Date?,
    @SerializedName("is_active") override var isActive: Boolean,
    @SerializedName("deleted") override var isDeleted: Boolean,

    val type: LessonType,
    val category: LessonCategory,
    val priority : Int,
    val description : String,

    override var synchronised: Boolean =false,
    @JsonIgnore override var temporary: Boolean = false,

    var lat: Double?,
    @SerializedName("lon") var lng: Double?,
    @SerializedName("location_radius") var locationRadius: Double?,
    @SerializedName("location_age") var locationAge: Double?,
    @SerializedName("client_object_key") val clientObjectKey: String,

    val images: List<Image> = listOf(),
    @SerializedName("fieldmeta") var metadata: MutableMap<String, MetaInfo>? = mutableMapOf()

) : SynchronizedDbModel, ActiveModel, DeleteableModel, UpdatedAtModel {

    // Identity-based equality instead of the generated field comparison
    override fun equals(other: Any?): Boolean {
        // Two lessons with every field equal still compare unequal unless they are the same
        // instance, so sets and map keys track instances.
        return super.equals(other)
    }

    /**
     * Matching equals keeps the hash unchanged when var fields such as lat or synchronised change,
     * which a field-based hash would not.
     */
    override fun hashCode(): Int {
        return super.hashCode()
    }
}
