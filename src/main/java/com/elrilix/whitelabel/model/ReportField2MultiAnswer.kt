/*
 * Links one report field to one chosen field option, keeping both a local and a server report
 * field id, a deletion flag sent as "deleted", and per-link metadata.
 */
package com.elrilix.whitelabel.model

import com.elrilix.whitelabel.util.JsonIgnore
import com.google.gson.annotations.SerializedName

/**
 * Unlike ReportField, this class keeps the generated structural equality over all constructor
 * properties. Each instance gets its own empty metadata map by default, and the secondary
 * constructor leaves _id, id and dirtyAt null.
 */
data class ReportField2MultiAnswer(
    override var _id: Long?,
    override var id: Long?,
    override var dirtyAt: Long?,
    @SerializedName("deleted")
    override var isDeleted: Boolean = false,
    @SerializedName("fieldoption")
    var multiAnswerId: Long?,
    @JsonIgnore
    var localReportFieldId: Long?,
    @SerializedName("reportfield")
    var reportFieldId: Long?,
    @SerializedName("fieldmeta")
    var metadata: MutableMap<String, MetaInfo>? = mutableMapOf()
) : DirtyStateDbModel, DeleteableModel {

    // Creates a new, not deleted entry with empty metadata.
    constructor(multiAnswerId: Long?, localReportFieldId: Long?, reportFieldId: Long?)
            : this(null, null, null, false, multiAnswerId, localReportFieldId, reportFieldId)
}
