/*
 * Contract for loading crew categories and passing the typed result to a callback.
 */
package com.elrilix.whitelabel.domain.timesheet.daily_reports.crew_categories

import com.elrilix.whitelabel.domain.base.OnUseCaseResult

interface CrewCategoryUseCaseWithResultCallback<T> {
    fun getCrewCategory(callback: OnUseCaseResult<T>)
}
