/*
 * Posts an activity to the network service on an IO thread and tells the callback on the main
 * thread whether it worked. The error step reports false and subscribe reports true.
 */
package com.elrilix.whitelabel.domain.timesheet

import android.util.Log
import com.elrilix.whitelabel.domain.base.OnUseCaseResult
import com.elrilix.whitelabel.model.Activity
import com.elrilix.whitelabel.network.NetworkService
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onError
import rx.lang.kotlin.onErrorReturnNull
import rx.schedulers.Schedulers

class ActivityUseCase(val service: NetworkService) : ActivityUseCaseWithResultCallback<Activity> {
    override fun postActivity(activity: Activity, callback: OnUseCaseResult<Boolean>) {
        // The flag is local to each call, so every postActivity request tracks its own failure.
        var failed = false
        service.postActivity(activity)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onError {
                Log.d(ActivityUseCase::class.java.simpleName, "onError: $it")
                failed = true
                callback.onFinished(false)
            }
            .onErrorReturnNull()
            .subscribe {
                // Also runs for the null emitted after a failure; the flag keeps the callback
                // from receiving true in that case.
                if (!failed) {
                    callback.onFinished(true)
                }
            }
    }
}
