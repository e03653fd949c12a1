/*
 * Contract for posting a daily report and passing the typed outcome to a callback.
 */
package com.elrilix.whitelabel.domain.timesheet.daily_reports

import com.elrilix.whitelabel.domain.base.OnUseCaseResult

interface DailyReportsUseCaseWithResultCallback<T> {

    fun postDailyReport(dailyReport: DailyReport, callback: OnUseCaseResult<T>)

}
