/*
 * Unassigns an external user from an answer by soft-deleting the matching ExAssignee2Answer link
 * instead of removing its row. It finds the link by server or local user id, marks it deleted with
 * a fresh dirtyAt timestamp and saves it. When no link matches, nothing is written and no error is
 * raised.
 */
package com.elrilix.whitelabel.domain.assign_external

import android.util.Log
import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.db.ExAssignee2AnswerTable
import com.elrilix.whitelabel.domain.base.BaseUseCase
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.ExAssignee2Answer
import com.elrilix.whitelabel.model.ExternalUser
import com.pushtorefresh.storio.sqlite.StorIOSQLite

class RemoveAssignExternalUserUseCase(val user : ExternalUser, var answer : Answer, val db : StorIOSQLite, var dbMetadata : DbMetadataHelper) : BaseUseCase() {

    override fun run() {
        Log.d("AssignExternalVM", "RemoveAssignExternalUserUseCase run: " + user)
        // This uses the same matching rule as the add use case, so add and remove act on the same
        // link.
        val externalAssignee = externalAssignees.firstOrNull{e -> (user.id != null && e.userId == user.id ) || (user._id != null && e.localUserId == user._id )}
        externalAssignee?.let{

            it.isDeleted = false
            Log.d("AssignExternalVM", "dbMetadata.putBlocking exAssignee: " + it)
            // The saved state is isDeleted true. dirtyAt records the change time in epoch
            // milliseconds.
            it.isDeleted = true
            it.dirtyAt = System.currentTimeMillis()
            dbMetadata.putBlocking(it)
        }
    }

    /**
     * Re-queried on each access with a blocking call, by the answer's local and server ids.
     */
    private val externalAssignees : List<ExAssignee2Answer>
        get() = getListBlocking(db, ExAssignee2Answer::class.java,
                ExAssignee2AnswerTable
                        .answerQuery(answer._id, answer.id))

}
