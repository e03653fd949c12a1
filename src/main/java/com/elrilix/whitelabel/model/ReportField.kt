/*
 * Holds one answer to a report form field as a Gson-mapped record that carries local and server
 * ids, a dirty timestamp, and the answer as text, date, time, chosen option, multi-answer links,
 * media or metadata.
 */
package com.elrilix.whitelabel.model

import com.elrilix.whitelabel.util.JsonIgnore
import com.google.gson.annotations.SerializedName

/**
 * Local _id and reportId sit beside the server id and externalReportId. The SerializedName keys
 * fix the JSON names, so renaming a Kotlin property leaves the wire format unchanged.
 */
data class ReportField(
        override var _id: Long?,
        override var id: Long?,
        override var dirtyAt: Long?,
        @JsonIgnore
        val reportId: Long?,
        @SerializedName("date_updated")
        override var updatedAt: ISO8601Date?,
        @SerializedName("report")
        var externalReportId: Long?,
        @SerializedName("field")
        val externalFieldId: Long,
        @SerializedName("set_id")
        val setId: Long = 0,
        val text: String?,
        val date: String?,
        val time: String?,
        @SerializedName("multi_answers")
        val options: List<FormFieldOption>?,
        @SerializedName("multi_answers_junction")
        var multiAnswers: List<ReportField2MultiAnswer>? = emptyList(),
        var photos: List<Image> = emptyList(),
        @SerializedName("files")
        var files: List<FileAttachment> = emptyList(),
        var signatures: List<Signature> = emptyList(),
        var sketches: List<Sketch> = emptyList(),
        @SerializedName("map_snapshot")
        var mapSnapshot: Image? = null,
        @SerializedName("fieldmeta")
        var metadata: MutableMap<String, MetaInfo>? = mutableMapOf(),
        @SerializedName("chosen_answer")
        var chosenAnswer: Long?
) : DirtyStateDbModel, UpdatedAtModel {

    // Identity-based equality instead of the generated structural one
    override fun equals(other: Any?): Boolean = super.equals(other)

    /**
     * This hash follows equals, so the hash stays the same when the var lists or metadata of an
     * instance change, and a field kept in a hash set is still found.
     */
    override fun hashCode(): Int = super.hashCode()
}
