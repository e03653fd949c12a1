/*
 * Callback-based contract for timesheet use cases: reads deliver T or a list of T through
 * OnUseCaseResult, while posting takes a TimeSheet and reports a Boolean.
 */
package com.elrilix.whitelabel.domain.timesheet

import com.elrilix.whitelabel.domain.base.OnUseCaseResult
import com.elrilix.whitelabel.model.TimeSheet
import java.util.Date

interface TimeSheetUseCaseWithResultCallback<T> {

    fun getTimeSheet(timeSheetId : Long, callback : OnUseCaseResult<T>)

    fun getTimeSheets(periodFrom: Date?, periodTo: Date?, callback : OnUseCaseResult<List<T>>)

    fun postTimeSheet(timeSheet: TimeSheet, callback : OnUseCaseResult<Boolean>)
}
