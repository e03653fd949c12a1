/*
 * Posts one crew entry through the network service and reports the server's reply to a callback.
 * The request runs on the IO scheduler and the result comes back on the Android main thread.
 */
package com.elrilix.whitelabel.domain.timesheet.daily_reports.crew

import android.util.Log
import com.elrilix.whitelabel.domain.base.OnUseCaseResult
import com.elrilix.whitelabel.network.NetworkService
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onError
import rx.lang.kotlin.onErrorReturnNull
import rx.schedulers.Schedulers

class DailyReportsCrewUseCase(val service:NetworkService):DailyReportsCrewUseCaseWithResultCallback<CrewResponse> {
    override fun postCrew(crew: Crew, callback: OnUseCaseResult<CrewResponse>) {
        val observable = service.postCrew(crew).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        // A failure is logged at debug level and replaced by a null item, so onFinished receives
        // null instead of an error.
        val onError = observable.onError {
            Log.d(DailyReportsCrewUseCase::class.java.simpleName,"onError: $it")
        }.onErrorReturnNull()
        onError.subscribe { t -> callback.onFinished(t) }
    }

}
