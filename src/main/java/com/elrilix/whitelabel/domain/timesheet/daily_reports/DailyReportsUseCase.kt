/*
 * Posts a daily report on the io scheduler and reports back on the main thread. On success the
 * callback gets the returned DailyReportId, and on failure it gets null once.
 */
package com.elrilix.whitelabel.domain.timesheet.daily_reports

import android.util.Log
import com.elrilix.whitelabel.domain.base.OnUseCaseResult
import com.elrilix.whitelabel.network.NetworkService
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onError
import rx.lang.kotlin.onErrorReturnNull
import rx.schedulers.Schedulers

class DailyReportsUseCase(
        val service: NetworkService
) : DailyReportsUseCaseWithResultCallback<DailyReportId> {
    override fun postDailyReport(dailyReport: DailyReport, callback: OnUseCaseResult<DailyReportId>) {
        service.postDailyReport(dailyReport)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onError {
                    Log.d(DailyReportsUseCase::class.java.simpleName,"onError: " + it)
                    // onErrorReturnNull then emits null, and the null check in subscribe skips it,
                    // so the callback is not called a second time.
                    callback.onFinished(null)
                }.onErrorReturnNull().subscribe { data ->
                    if (data != null)
                    callback.onFinished(data)
                }
    }
}
