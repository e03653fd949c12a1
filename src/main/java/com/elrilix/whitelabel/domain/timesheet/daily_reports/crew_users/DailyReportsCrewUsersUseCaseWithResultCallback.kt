/*
 * A callback-style contract for fetching the crew users of one date and project, with result type
 * T.
 */
package com.elrilix.whitelabel.domain.timesheet.daily_reports.crew_users

import com.elrilix.whitelabel.domain.base.OnUseCaseResult
import java.util.Date

interface DailyReportsCrewUsersUseCaseWithResultCallback<T> {
    fun getCrewUsers(date: Date, projectId: Long, callback: OnUseCaseResult<T>)
}
