/*
 * Holds one safety data sheet record that Gson reads from and writes to JSON, with each
 * SerializedName mapping a snake_case key onto a property. Record identity, active flag, deletion
 * flag and update time are exposed through the four implemented model interfaces. Other fields
 * stay plain data.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

/**
 * Only _id, id, isActive and updatedAt are var, so just those can change after construction; every
 * other field needs copy(). As a data class, equals and hashCode compare all the constructor
 * fields.
 */
data class SafetyDataSheet(
    override var _id: Long?,
    override var id: Long?,
    @SerializedName("projects") val projectIds: List<Long>,
    @SerializedName("pdf") val pdf: PDF?,
    @SerializedName("toxic_chemical") val toxicChemical: String?,
    @SerializedName("hazards") val hazards: List<String>?,
    @SerializedName("whmis_physical_hazards") val whmisPhysicalHazards: List<String>?,
    @SerializedName("whmis_health_hazards") val whmisHealthHazards: List<String>?,
    @SerializedName("health") val health: String?,
    @SerializedName("flammability") val flammability: String?,
    @SerializedName("physical_hazards") val physicalHazards: String?,
    @SerializedName("ppe") val ppe: String?,
    @SerializedName("name") val name: String,
    @SerializedName("is_active") override var isActive: Boolean,
    @SerializedName("deleted") override val isDeleted: Boolean,
    @SerializedName("date_updated") override var updatedAt: ISO8601Date?,
    @SerializedName("manufacturer") val manufacturer: String?,
    @SerializedName("issue_date") val issueDate: String?,
    @SerializedName("review_date") val reviewDate: String?,
    @SerializedName("client_object_key") val clientObjectKey: String,
    @SerializedName("archive_notes") val archiveNotes: String?,
    @SerializedName("application") val application: Long,
    @SerializedName("client") val client: Long,
    @SerializedName("previous_version") val previousVersion: String?

): ExternalDbModel, ActiveModel, DeleteableModel, UpdatedAtModel {

    // Attached document reference. Only file is non-null, while id and url may be missing.
    data class PDF(
        val id: Long?,
        val url: String?,
        val file: String
    )
}
