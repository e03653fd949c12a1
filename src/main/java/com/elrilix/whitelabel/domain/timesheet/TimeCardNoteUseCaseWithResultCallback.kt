/*
 * Contract for posting a time card note and reporting success as a Boolean through a callback.
 */
package com.elrilix.whitelabel.domain.timesheet

import com.elrilix.whitelabel.domain.base.OnUseCaseResult
import com.elrilix.whitelabel.model.TimeCardNote

interface TimeCardNoteUseCaseWithResultCallback<T> {
    fun postTimeCardNote(timeCardNote: TimeCardNote, callback: OnUseCaseResult<Boolean>)
}
