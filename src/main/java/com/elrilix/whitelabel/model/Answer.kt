package com.elrilix.whitelabel.model

import com.elrilix.whitelabel.util.JsonIgnore
import com.google.gson.annotations.SerializedName

/**
 * The answer to one question of an observation; a question copied within the observation gets its
 * own answer with a higher setId. observationId is the local observation row and stays local. The
 * server nests the answer's notes, corrective actions, photos, observed parties and assignees, and
 * keeps one synchronised flag per user in synchFlags.
 */
data class Answer(
    override var _id: Long?,
    override var id: Long?,
    var user: Long?,
    override var dirtyAt: Long?,
    var answer: AnswerValue,
    @JsonIgnore var observationId: Long?,
    var severity: Int,
    @SerializedName("question") val externalQuestionId: Long,
    @SerializedName("copy_sequence_number") var setId: Long,
    var reference: String?,
    @SerializedName("client_object_key") val clientObjectKey: String,
    var lat: Double?,
    @SerializedName("lon") var lng: Double?,
    @SerializedName("location_radius") var locationRadius: Double?,
    @SerializedName("location_age") var locationAge: Double?,
    @SerializedName("observation") var externalObservationId: Long? = null,
    @SerializedName("assigned_to") var assignedTo: String? = null,
    @SerializedName("internal_assignees") var internalAssignes: List<InAssignee2Answer> = listOf(),
    @SerializedName("external_assignees") var externalAssignes: List<ExAssignee2Answer> = listOf(),
    var notes: List<Note> = listOf(),
    @SerializedName("corrective_actions") var correctiveActions: List<CorrectiveAction> = listOf(),
    var photos: List<Image> = listOf(),
    @SerializedName("party_observed") var partyObservedAnswerList: List<PartyObservedAnswer> = listOf(),
    @SerializedName("synchronised") var synchFlags: List<Synchronised> = listOf(),
    @SerializedName("date_created") val createdAt: ISO8601Date? = null,
    @SerializedName("date_updated") override var updatedAt: ISO8601Date? = null,
    @SerializedName("fieldmeta") var metadata: MutableMap<String, MetaInfo>? = mutableMapOf(),
    var lastAnswerChanged: Boolean = false,
    @JsonIgnore var submitForApproval: Boolean = false
) : DirtyStateDbModel, UpdatedAtModel {

    /**
     * True when the given user raised this issue: they gave the answer or created its observation.
     */
    fun isMy(userId: Long?, answerUserId: Long?, observationUserId: Long?): Boolean =
        userId != null && (userId == answerUserId || userId == observationUserId)

    /**
     * True when the given user is one of the answer's internal assignees that are not deleted.
     */
    fun isAssignedMe(userId: Long?): Boolean =
        userId != null && internalAssignes.any { !it.isDeleted && it.user == userId }

    /**
     * True when the answer has an internal assignee that is not deleted.
     */
    fun hasInternalAssignees(): Boolean = internalAssignes.any { !it.isDeleted }

    /**
     * True when the answer has an external assignee that is not deleted.
     */
    fun hasExternalAssignees(): Boolean = externalAssignes.any { !it.isDeleted }

    /**
     * The given user's synchronised flag; an answer without a flag for that user has not been
     * synchronised by them.
     */
    fun isMyChangesSynchronized(userId: Long?): Boolean =
        synchFlags.firstOrNull { it.userId == userId }?.synchronised ?: false
}
