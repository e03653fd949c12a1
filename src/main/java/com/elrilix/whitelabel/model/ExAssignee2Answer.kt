/*
 * Records one assignment of an answer to a user, with answerId serialized under the answer key and
 * the response flag, external contact and fieldmeta map under their own JSON keys. localAnswerId,
 * localUserId and userId carry JsonIgnore instead of a SerializedName. The secondary constructor
 * builds a fresh, unsaved entry from ids and a creation date.
 */
package com.elrilix.whitelabel.model

import com.elrilix.whitelabel.util.JsonIgnore
import com.google.gson.annotations.SerializedName

/**
 * Defaults cover isDeleted, isResponded, externalContact and metadata, so primary-constructor
 * callers may omit them.
 */
data class ExAssignee2Answer (
    override var _id                                : Long?,
    override var id                                 : Long?,
    override var dirtyAt                            : Long?,
    @SerializedName("date_created")
    val createdAt                                   : ISO8601Date,
    @SerializedName("deleted")
    override var isDeleted                          : Boolean = false,

    @JsonIgnore
    var localAnswerId                               : Long?,
    @SerializedName("answer")
    var answerId                                    : Long?,

    @JsonIgnore
    var localUserId                                 : Long?,
    @JsonIgnore
    var userId                                      : Long?,

    @SerializedName("has_responded")
    var isResponded                                 : Boolean? = false,

    @SerializedName("external_contact")
    var externalContact                             : ExternalUser? = null,

    @SerializedName("fieldmeta")
    var metadata                                    : MutableMap<String,MetaInfo>? = mutableMapOf()
                   ) : DirtyStateDbModel, DeleteableModel
{

    // Leaves _id, id and dirtyAt null and both flags false; metadata is not passed, so it keeps
    // its empty-map default.
    constructor(
        localAnswerId       :Long?,
        externalAnswerId    :Long?,
        localUserId         :Long,
        userId              :Long?,
        createDate          :ISO8601Date
               ):this   (
        _id             = null,
        id              = null,
        dirtyAt         = null,
        createdAt       = createDate,
        isDeleted       = false,
        localAnswerId   = localAnswerId,
        answerId        = externalAnswerId,
        localUserId     = localUserId,
        userId          = userId,
        isResponded     = false,
        externalContact = null
                        )
}
