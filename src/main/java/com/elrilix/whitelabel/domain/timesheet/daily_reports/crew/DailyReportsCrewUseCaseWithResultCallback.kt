/*
 * Contract for posting a Crew and passing the typed reply to a callback.
 */
package com.elrilix.whitelabel.domain.timesheet.daily_reports.crew

import com.elrilix.whitelabel.domain.base.OnUseCaseResult

interface DailyReportsCrewUseCaseWithResultCallback<T> {
    fun postCrew(crew: Crew,callback:OnUseCaseResult<T>)
}
