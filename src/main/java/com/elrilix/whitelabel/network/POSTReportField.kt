/*
 * Request body carrying one report field's value, with Gson annotations mapping property names to
 * the server's JSON keys.
 */
package com.elrilix.whitelabel.network

import com.elrilix.whitelabel.model.MetaInfo
import com.google.gson.annotations.SerializedName

/**
 * Attachment ID lists default to null, setId to 0 and metadata to an empty map; text, date, time
 * and chosenAnswer have no defaults and must be passed.
 */
data class POSTReportField(
    @SerializedName("report")
    val externalReportId: Long,
    @SerializedName("field")
    val externalFieldId: Long,
    val text: String?,
    val date: String?,
    val time: String?,
    val photos: List<Long>? = null,
    val files: List<Long>? = null,
    val signatures: List<Long>? = null,
    val sketches: List<Long>? = null,
    @SerializedName("set_id")
    val setId: Long = 0,
    @SerializedName("map_snapshot")
    val mapSnapshot: Long? = null,
    @SerializedName("fieldmeta")
    var metadata: MutableMap<String, MetaInfo>? = mutableMapOf(),
    @SerializedName("chosen_answer")
    val chosenAnswer: Long?
)
