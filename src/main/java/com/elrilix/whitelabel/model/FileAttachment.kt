package com.elrilix.whitelabel.model

import com.elrilix.whitelabel.util.FileUtil
import com.elrilix.whitelabel.util.JsonIgnore
import com.google.gson.annotations.SerializedName

/**
 * File attachment
 *
 * Represents both server file model and local DB model
 *
 * @property name File name
 * @property extension File extension
 * @property size File size in bytes
 * @property mimeType File mime type
 * @property path Local path to file
 * @property url External URL to file
 * @property uploadedAt Date when file has been uploaded
 * @property user User that created file
 * @property ownerId Remote owner ID
 * @property ownerType Owner type
 * @property lng Longitude of file geolocation
 * @property lat Latitude of file geolocation
 * @property locationRadius Accuracy of the coordinates for file geolocation
 * @property locationAge Age of the coordinates for file geolocation
 * @property metadata (Optional) Metadata
 */
data class FileAttachment(
    override var _id: Long?,
    /** Remote ID. Null when POJO is created for local use. */
    override var id: Long?,
    override var dirtyAt: Long?,
    @SerializedName("name") var name: String?,
    @JsonIgnore var extension: String?,
    @JsonIgnore var size: Long?,
    @JsonIgnore var mimeType: String?,
    @JsonIgnore var path: String?,
    @SerializedName("file") val url: String?,
    @SerializedName("upload_date") val uploadedAt: ISO8601Date?,
    @SerializedName("user") val user: Author?,
    @JsonIgnore var ownerId: Long?,
    @JsonIgnore var ownerType: FileAttachmentOwnerType,
    @SerializedName("lon") var lng: Double?,
    @SerializedName("lat") var lat: Double?,
    @SerializedName("location_radius") var locationRadius: Double?,
    @SerializedName("location_age") var locationAge: Double?,
    @SerializedName("deleted") var isDeleted: Boolean? = false,
    @SerializedName("external_contact") val externalContact: ExternalContact?,
    @SerializedName("fieldmeta") var metadata: MutableMap<String, MetaInfo>? = mutableMapOf()
) : DirtyStateDbModel {

    /**
     * Returns whether or not the file has been deleted
     */
    fun isDeleted(): Boolean {
        // The property is a nullable Boolean from JSON, so a missing or null "deleted" value
        // counts as not deleted rather than throwing.
        return isDeleted == true
    }

    /**
     * Checks if file size exceeds the limit.
     * Filepicker allows to upload 50MB at max.
     *
     * @return True if file size is too big to be uploaded through Filepicker library. Otherwise returns false.
     */
    fun exceedsFilepickerSizeLimit(): Boolean {
        // A null size is treated as within the limit. The limit is decimal, 50000000 bytes, not 50
        // * 1024 * 1024, so a file of 50,000,001 bytes is rejected.
        return size?.let { it > 50000000L } == true
    }

    /**
     * Whether or not the file attachment has been uploaded remotely
     */
    fun isUploadedToServer(): Boolean {
        // Only the remote ID decides this; a row with a local _id but no id has not reached the
        // server yet.
        return id != null
    }

    /**
     * Helper function to determine file name without extension.
     */
    val fileNameWithoutExtension: String get() {
        // The name may be null here; the result is a non-null String either way.
        return FileUtil.getFileNameWithoutExtension(name)
    }

    /**
     * Tries to get file extension based on file name.
     */
    val fileExtension: String get() {
        // First tries to determine type of extension
        // File Extension takes priority over mime type extraction
        return extension
            ?.takeUnless { it.isBlank() }
            // If not found, tries to determine type of extension based on Mime Type.
            ?: FileUtil.getFileExtensionFromMimeType(mimeType)
                    .takeUnless { it.isBlank() }
            // If not found, gets extension from name
            ?: FileUtil.getFileExtensionFromName(name)
    }

    /**
     * Tries to get mime type based on file name.
     */
    val fileMimeType: String get() {
        // First tries to use the stored mime type
        return mimeType
            ?.takeUnless { it.isBlank() }
            // If not found, tries to determine type of mime Type based on extension.
            ?: FileUtil.getFileMimeTypeFromExtension(extension?.removePrefix("."))
                    .takeUnless { it.isBlank() }
            // If not found, gets mime type from name
            ?: FileUtil.getFileMimeTypeFromName(name)
    }
}
