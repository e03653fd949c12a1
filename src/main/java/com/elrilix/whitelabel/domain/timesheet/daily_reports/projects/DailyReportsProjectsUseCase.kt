/*
 * Loads the daily-report projects for one date through NetworkService, runs the request on an IO
 * thread and delivers the results list to the callback on the Android main thread.
 */
package com.elrilix.whitelabel.domain.timesheet.daily_reports.projects

import android.util.Log
import com.elrilix.whitelabel.domain.base.OnUseCaseResult
import com.elrilix.whitelabel.network.NetworkService
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onError
import rx.lang.kotlin.onErrorReturnNull
import rx.schedulers.Schedulers
import java.util.Date

class DailyReportsProjectsUseCase(val service: NetworkService)
    : DailyReportsProjectsUseCaseWithResultCallback<List<DailyReportProject>> {

    override fun getProjects(date: Date, callback: OnUseCaseResult<List<DailyReportProject>>) {
        service.getDailyReportProjects(date)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onError {
                    Log.d(DailyReportsProjectsUseCase::class.java.simpleName, "onError: $it")
                }
                .onErrorReturnNull()
                .subscribe {
                    // Any failure was logged and turned into a null item, so the callback then
                    // gets null.
                    callback.onFinished(it?.results)
                }
    }
}
