/*
 * Links a user to an answer, with dirty tracking and a deleted flag. It keeps two answer ids.
 * localAnswerId is marked JsonIgnore. answerId is sent under the JSON key "answer".
 */
package com.elrilix.whitelabel.model

import com.elrilix.whitelabel.util.JsonIgnore
import com.google.gson.annotations.SerializedName

data class InAssignee2Answer(
    override var _id: Long?,
    override var id: Long?,
    override var dirtyAt: Long?,

    @SerializedName("date_created")
    val createdAt: ISO8601Date,

    @SerializedName("deleted")
    override var isDeleted: Boolean = false,

    @SerializedName("user")
    var user: Long?,
    @JsonIgnore
    var localAnswerId: Long?,
    @SerializedName("answer")
    var answerId: Long?,

    @SerializedName("fieldmeta")
    var metadata: MutableMap<String, MetaInfo>? = mutableMapOf()

) : DirtyStateDbModel, DeleteableModel {

    /**
     * Leaves _id, id and dirtyAt null and isDeleted false, so metadata starts as an empty map.
     * externalAnswerId becomes answerId.
     */
    constructor(localAnswerId: Long?, externalAnswerId: Long?, userId: Long, createDate: ISO8601Date) : this(
        null, null, null, createDate, false, userId, localAnswerId, externalAnswerId
    )

    override fun toString(): String {
        return "InAssignee2Answer(_id=$_id, id=$id, dirtyAt=$dirtyAt, createdAt=$createdAt, isDeleted=$isDeleted, user=$user, localAnswerId=$localAnswerId, answerId=$answerId, metadata=$metadata)"
    }

}
