/*
 * A callback-style contract for fetching the daily-report projects of a date, with result type T.
 */
package com.elrilix.whitelabel.domain.timesheet.daily_reports.projects

import com.elrilix.whitelabel.domain.base.OnUseCaseResult
import java.util.Date

interface DailyReportsProjectsUseCaseWithResultCallback<T> {
    fun getProjects(date: Date, callback: OnUseCaseResult<T>)
}
