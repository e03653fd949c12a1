/*
 * Adapts an answer to the synchronized-model interface so the base validator can read and set its
 * ids, dirty time and synced state. Each property reads or writes straight through to the wrapped
 * answer, so changes land on the same object that putDbRoot later saves.
 */
package com.elrilix.whitelabel.synchelper.validator.root

import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.Synchronised
import com.elrilix.whitelabel.model.SynchronizedDbModel
import com.elrilix.whitelabel.synchelper.SyncHelper

data class AnswerSyncWrapper(val answer :Answer) : SynchronizedDbModel {
    override var id: Long?
    get() {
        return answer.id
    }
    set(id) {
        answer.id = id
    }

    override var _id: Long?
    get() {
        return answer._id
    }
    set(id) {
        answer._id  = id
    }

    override var dirtyAt: Long?
    get() {
        return answer.dirtyAt
    }
    set(dirtyAt) {
        answer.dirtyAt = dirtyAt
    }

    override var synchronised: Boolean
    get() {
        return answer.isMyChangesSynchronized(SyncHelper.currentUserId)
    }
    set(synchronised) {
        // Synced state is stored per user. The current user's flag is updated in place, or a new
        // flag is appended when none exists, and other users' flags are left untouched.
        val indexOfFirst = answer.synchFlags.indexOfFirst { it.userId == SyncHelper.currentUserId}
        if (indexOfFirst < 0 || indexOfFirst >= answer.synchFlags.size) {
            // The !! throws if no current user is set at the moment a new flag must be added.
            val synchFlag = Synchronised(SyncHelper.currentUserId!!,synchronised)
            answer.synchFlags += synchFlag
        }else
            answer.synchFlags[indexOfFirst].synchronised = synchronised
    }

    /**
     * Answers are never temporary and writes are ignored, so the base validator never takes its
     * temporary branch for them.
     */
    override var temporary: Boolean
    get() = false
    set(temporary) {
    }

}
