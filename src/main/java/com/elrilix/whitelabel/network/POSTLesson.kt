/*
 * Gson request body for sending a Lesson to the server; the secondary constructor flattens a
 * Lesson model and its images into this shape, adding the application id and the field metadata.
 */
package com.elrilix.whitelabel.network

import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.model.LessonCategory
import com.elrilix.whitelabel.model.LessonType
import com.elrilix.whitelabel.model.MetaInfo
import com.google.gson.annotations.SerializedName

/**
 * lng is serialized under the key lon, images carries only image ids, and metadata defaults to an
 * empty map but may be set to null.
 */
data class POSTLesson(
        val application: Long,
        val id: Long?,
        @SerializedName("client_object_key") val clientObjectKey: String,
        val type: LessonType,
        val category: LessonCategory,
        val priority: Int,
        val description: String,
        var synchronised: Boolean = false,
        val lat: Double?,
        @SerializedName("lon") val lng: Double?,
        @SerializedName("location_radius") val locationRadius: Double?,
        @SerializedName("location_age") val locationAge: Double?,
        val images: List<Long>,
        @SerializedName("is_active") val isActive: Boolean,
        @SerializedName("deleted") val isDeleted: Boolean,
        @SerializedName("fieldmeta") var metadata: Map<String, MetaInfo?>? = mutableMapOf()
) {
    /**
     * Images with a null id are dropped rather than failing, so two images where one has id 5 and
     * the other has no id give images = [5].
     */
    constructor(application: Long, lesson: Lesson, images: List<Image>, metadata: Map<String, MetaInfo?>)
            : this(application, lesson.id, lesson.clientObjectKey, lesson.type, lesson.category,
            lesson.priority, lesson.description, lesson.synchronised, lesson.lat, lesson.lng,
            lesson.locationRadius, lesson.locationAge, images.filter { it.id != null }.map { it.id!! }, lesson.isActive, lesson.isDeleted, metadata)
}
