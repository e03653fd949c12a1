package com.elrilix.whitelabel.synchelper.validator.root

import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.Synchronised
import com.elrilix.whitelabel.model.SynchronizedDbModel
import com.elrilix.whitelabel.synchelper.SyncHelper

/**
 * Adapts an answer to the synchronized model; the synchronised state is tracked per user rather
 * than as a single flag.
 */
data class AnswerSyncWrapper(val answer :Answer) : SynchronizedDbModel {
    override fun getId(): Long? {
        return answer.id
    }

    override fun get_id(): Long? {
        return answer._id
    }

    override fun set_id(id: Long?) {
        answer._id  = id
    }

    override fun getDirtyAt(): Long? {
        return answer.dirtyAt
    }

    override fun getSynchronised(): Boolean {
        // Reads only the current user's flag, so another user's sync state never affects this
        // answer.
        return answer.isMyChangesSynchronized(SyncHelper.currentUserId)
    }

    override fun setDirtyAt(dirtyAt: Long?) {
        answer.dirtyAt = dirtyAt
    }

    /**
     * Answers are never temporary, so the base validator never takes the temporary branch for
     * them.
     */
    override fun getTemporary() = false

    override fun setSynchronised(synchronised: Boolean) {
        // Updates the current user's existing flag, or appends a new one so each user keeps at
        // most one entry.
        val indexOfFirst = answer.synchFlags.indexOfFirst { it.userId == SyncHelper.currentUserId}
        if (indexOfFirst < 0 || indexOfFirst >= answer.synchFlags.size) {
            // Requires a current user id; a null id throws here when no flag exists yet.
            val synchFlag = Synchronised(SyncHelper.currentUserId!!,synchronised)
            answer.synchFlags += synchFlag
        }else
            answer.synchFlags[indexOfFirst].synchronised = synchronised
    }

    override fun setId(id: Long?) {
        answer.id = id
    }

    override fun setTemporary(temporary: Boolean) {
    }

}
