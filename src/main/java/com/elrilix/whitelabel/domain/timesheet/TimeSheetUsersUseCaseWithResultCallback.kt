package com.elrilix.whitelabel.domain.timesheet

import com.elrilix.whitelabel.domain.base.OnUseCaseResult
import java.util.Date

/**
 * Looks up the user ids linked to a supervisor or the reverse, optionally within a date range.
 */
interface TimeSheetUsersUseCaseWithResultCallback<T> {

    /**
     * Get list of available users by the supervisor
     */
    fun getAvailableUsers(supervisorId: Long, periodFrom: Date?, periodTo: Date?, callback: OnUseCaseResult<T>)

    /**
     * Get list of available supervisors for the users
     */
    fun getAvailableSupervisors(userId: Long, periodFrom: Date?, periodTo: Date?, callback: OnUseCaseResult<T>)
}
