/*
 * Holds one image record that Gson maps to and from JSON, tied to the thing it belongs to by
 * ownerId and ownerType. It also carries the local row id and dirtyAt from DirtyStateDbModel.
 * ownerId, ownerType and filename have no JSON name and are marked JsonIgnore. The custom equals
 * and hashCode cover the same seventeen properties.
 */
package com.elrilix.whitelabel.model

import com.elrilix.whitelabel.util.JsonIgnore
import com.google.gson.annotations.SerializedName

data class Image(
    override var _id: Long?,
    override var id: Long?,
    override var dirtyAt: Long?,
    @SerializedName("is_visible")
    var isVisible: Boolean?,
    @SerializedName("user")
    val user: Author?,
    @SerializedName("external_contact")
    val externalContact: ExternalContact?,
    @JsonIgnore
    var ownerId: Long?,
    @JsonIgnore
    var ownerType: ImageOwnerType,
    @SerializedName("image")
    val url: String?,
    var lat: Double?,
    @SerializedName("lon")
    var lng: Double?,
    @SerializedName("location_radius")
    var locationRadius: Double?,
    @SerializedName("location_age")
    var locationAge: Double?,
    @SerializedName("upload_date")
    val uploadedAt: ISO8601Date?,
    @SerializedName("deleted")
    var isDeleted: Boolean? = false,
    @JsonIgnore
    var filename: String?,
    @SerializedName("fieldmeta")
    var metadata: MutableMap<String, MetaInfo>? = mutableMapOf()
) : DirtyStateDbModel {

    // Treats a missing deleted flag as not deleted
    fun isDeleted(): Boolean {
        return isDeleted != null && isDeleted!!
    }


    override fun toString(): String {
        // Prints only the id, ownership, file and flag fields, leaving out user, contact, location
        // and metadata.
        return "Image(_id=$_id, id=$id, dirtyAt=$dirtyAt, ownerId=$ownerId, ownerType=$ownerType, url=$url, filename=$filename, is_visible=$isVisible, is_deleted=$isDeleted)"
    }

    /**
     * Compares all constructor properties, as data class equality does; changing
     * this to identity would break set and map lookups of images.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Image) return false
        // Comparing two copies that differ only in metadata, such as an empty map against one with
        // an entry, gives false.
        return _id == other._id && id == other.id && dirtyAt == other.dirtyAt &&
            isVisible == other.isVisible && user == other.user &&
            externalContact == other.externalContact && ownerId == other.ownerId &&
            ownerType == other.ownerType && url == other.url && lat == other.lat &&
            lng == other.lng && locationRadius == other.locationRadius &&
            locationAge == other.locationAge && uploadedAt == other.uploadedAt &&
            isDeleted == other.isDeleted && filename == other.filename &&
            metadata == other.metadata
    }

    override fun hashCode(): Int {
        // Hashes a list of the same seventeen values in the same order as equals, so equal images
        // get equal hashes.
        return listOf(_id, id, dirtyAt, isVisible, user, externalContact, ownerId, ownerType, url,
            lat, lng, locationRadius, locationAge, uploadedAt, isDeleted, filename, metadata).hashCode()
    }
}
