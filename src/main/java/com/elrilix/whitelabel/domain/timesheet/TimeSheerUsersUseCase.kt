/*
 * Fetches id lists for timesheet assignment from NetworkService: the users available under a
 * supervisor, or the supervisors available to a user, optionally bounded by a period. Both methods
 * run the request on the io scheduler, switch to the Android main thread, and pass the result, or
 * null after a logged error, to the caller's OnUseCaseResult.
 */
package com.elrilix.whitelabel.domain.timesheet

import android.util.Log
import com.elrilix.whitelabel.domain.base.OnUseCaseResult
import com.elrilix.whitelabel.network.NetworkService
import java.util.Date
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onError
import rx.lang.kotlin.onErrorReturnNull
import rx.schedulers.Schedulers

/**
 * Holds no state besides the service, so calls are independent; nothing is returned, and results
 * arrive only through the callback.
 */
class TimeSheerUsersUseCase(val service: NetworkService) : TimeSheetUsersUseCaseWithResultCallback<TimeSheetUsers> {

    override fun getAvailableUsers(supervisorId: Long, periodFrom: Date?, periodTo: Date?,
                                   callback: OnUseCaseResult<TimeSheetUsers>) {

        // A failed request is only logged in onError; onErrorReturnNull then ends the stream
        // quietly, so the subscriber reports null once.
        service.getTimeSheetAvailableUsers(supervisorId, periodFrom, periodTo)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onError {
                Log.d(TimeSheerUsersUseCase::class.java.simpleName, "onError: $it")
            }
            .onErrorReturnNull()
            .subscribe { timeSheetUsers -> callback.onFinished(timeSheetUsers) }
    }

    /**
     * Uses the same pipeline as getAvailableUsers, keyed by userId instead of supervisorId.
     */
    override fun getAvailableSupervisors(userId: Long, periodFrom: Date?, periodTo: Date?,
                                   callback: OnUseCaseResult<TimeSheetUsers>) {

        service.getTimeSheetAvailableSupervisors(userId, periodFrom, periodTo)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onError {
                Log.d(TimeSheerUsersUseCase::class.java.simpleName, "onError: $it")
            }
            .onErrorReturnNull()
            .subscribe { timeSheetUsers -> callback.onFinished(timeSheetUsers) }
    }
}
