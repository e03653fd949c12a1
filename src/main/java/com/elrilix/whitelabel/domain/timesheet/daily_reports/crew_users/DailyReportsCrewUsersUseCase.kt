/*
 * Loads the crew users for one date and project through NetworkService, runs the request on an IO
 * thread and hands the results list to the callback on the Android main thread.
 */
package com.elrilix.whitelabel.domain.timesheet.daily_reports.crew_users

import android.util.Log
import com.elrilix.whitelabel.domain.base.OnUseCaseResult
import com.elrilix.whitelabel.network.NetworkService
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onError
import rx.lang.kotlin.onErrorReturnNull
import rx.schedulers.Schedulers
import java.util.Date

class DailyReportsCrewUsersUseCase(val service: NetworkService)
    : DailyReportsCrewUsersUseCaseWithResultCallback<List<CrewUser>> {

    override fun getCrewUsers(date: Date, projectId: Long, callback: OnUseCaseResult<List<CrewUser>>) {
        service.getDailyReportCrewUsers(date, projectId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onError {
                    Log.d(DailyReportsCrewUsersUseCase::class.java.simpleName, "onError: $it")
                }
                .onErrorReturnNull()
                .subscribe {
                    // After an error the item is null, so the callback receives null instead of a
                    // list.
                    callback.onFinished(it?.results)
                }
    }
}
