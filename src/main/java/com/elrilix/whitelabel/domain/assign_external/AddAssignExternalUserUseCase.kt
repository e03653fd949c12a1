/*
 * Assigns an external user to an answer by storing an ExAssignee2Answer link and returns whether
 * anything was written. A missing link is created, a soft-deleted one is revived, and an active
 * one is left alone. A user without a server id is saved before the link is built.
 */
package com.elrilix.whitelabel.domain.assign_external

import android.util.Log
import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.db.ExAssignee2AnswerTable
import com.elrilix.whitelabel.domain.base.BaseUseCaseWithResult
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.ExAssignee2Answer
import com.elrilix.whitelabel.model.ExternalUser
import com.elrilix.whitelabel.model.ISO8601Date
import com.pushtorefresh.storio.sqlite.StorIOSQLite

class AddAssignExternalUserUseCase(val user : ExternalUser, var answer : Answer, val db : StorIOSQLite, var dbMetadata : DbMetadataHelper) : BaseUseCaseWithResult<Boolean>() {

    override fun run() : Boolean{
        Log.d("AssignExternalVM", "AddAssignExternalUserUseCase run: " + user)
        // A user with no server id is stored first. The new link below asserts user._id is
        // non-null with !!.
        if(user.id == null) {
            Log.d("AssignExternalVM", "dbMetadata.putBlocking user: " + user)
            dbMetadata.putBlocking(user)
        }
        // A link matches on the server user id or the local user id, whichever the user has.
        val externalAssignee = externalAssignees.firstOrNull{e -> (user.id != null && e.userId == user.id ) || (user._id != null && e.localUserId == user._id )}
        val exAssignee = externalAssignee ?: ExAssignee2Answer(
                    localAnswerId = answer._id, externalAnswerId = answer.id,
                    localUserId = user._id!!, userId = user.id,
                    createDate = ISO8601Date()
            )

        // True for a new link or a soft-deleted one. For example, an existing link with isDeleted
        // false returns false and writes nothing.
        val needUpdate = externalAssignee == null || exAssignee.isDeleted
        if(needUpdate) {
            Log.d("AssignExternalVM", "dbMetadata.putBlocking exAssignee: " + exAssignee)
            exAssignee.isDeleted = false
            exAssignee.dirtyAt = System.currentTimeMillis()
            dbMetadata.putBlocking(exAssignee)
        }
        return needUpdate
    }

    /**
     * Custom getter: each access runs a new blocking query by the answer's local and server ids.
     */
    private val externalAssignees : List<ExAssignee2Answer>
            get() = getListBlocking(db, ExAssignee2Answer::class.java,
                    ExAssignee2AnswerTable
                            .answerQuery(answer._id, answer.id))
}
