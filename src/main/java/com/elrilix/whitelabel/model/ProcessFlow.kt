/*
 * Describes a process flow record read through Gson: the JSON keys is_active, deleted and
 * date_updated fill the shared model interface properties, and the process_flow object becomes a
 * nested PDF whose file key gives the download url.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

data class ProcessFlow(
    override var _id: Long?,
    override var id: Long?,
    @SerializedName("is_active")
    override var isActive: Boolean,
    @SerializedName("deleted")
    override val isDeleted: Boolean,
    @SerializedName("date_updated")
    override var updatedAt: ISO8601Date?,

    @SerializedName("process_flow")
    val pdf: PDF,
    @SerializedName("projects")
    val projectIds: List<Long>
) : ExternalDbModel, ActiveModel, DeleteableModel, UpdatedAtModel {
    data class PDF(
        val pdf: PDFFile,
        val uiTitle: String?,
        val name: String
    )
    data class PDFFile(
        @SerializedName("file")
        val url: String
    )
}
