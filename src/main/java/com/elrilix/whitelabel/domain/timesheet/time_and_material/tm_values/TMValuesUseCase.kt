/*
 * Posts a TMValue through NetworkService on an IO thread and reports the returned TMValueId, or
 * null on failure, to the callback on the Android main thread.
 */
package com.elrilix.whitelabel.domain.timesheet.time_and_material.tm_values

import android.util.Log
import com.elrilix.whitelabel.domain.base.OnUseCaseResult
import com.elrilix.whitelabel.network.NetworkService
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onError
import rx.lang.kotlin.onErrorReturnNull
import rx.schedulers.Schedulers

class TMValuesUseCase(val service: NetworkService) : TMValuesUseCaseWithResultCallback<TMValueId> {

    override fun postTMValue(tmValue: TMValue, callback: OnUseCaseResult<TMValueId>) {
        service.postTMValue(tmValue)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onError {
                    Log.d(TMValuesUseCase::class.java.simpleName, "onError: $it")
                    callback.onFinished(null)
                }
                .onErrorReturnNull()
                .subscribe {
                    // A null item only follows an error, which the error hook has already reported.
                    if (it != null) callback.onFinished(it)
                }
    }
}
