/*
 * Models a procedure entry with its state flags and the ids of its projects. Its JSON procedure
 * object nests a PDF, which holds the file URL.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

data class Procedure(
    override var _id: Long?,
    override var id: Long?,
    @SerializedName("is_active") override var isActive: Boolean,
    @SerializedName("deleted") override val isDeleted: Boolean,
    @SerializedName("date_updated") override var updatedAt: ISO8601Date?,
    @SerializedName("procedure") val pdf: PDF,
    @SerializedName("projects") val projectIds: List<Long>
) : ExternalDbModel, ActiveModel, DeleteableModel, UpdatedAtModel {
    data class PDF(
        val pdf: PDFFile,
        val uiTitle: String?,
        val name: String
    )
    /**
     * The URL is read from the JSON key file.
     */
    data class PDFFile(
        @SerializedName("file") val url: String
    )
}
