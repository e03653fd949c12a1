/*
 * Posts a ticket through NetworkService on an IO thread and hands the result, or null on failure,
 * to an OnUseCaseResult callback on the Android main thread.
 */
package com.elrilix.whitelabel.domain.timesheet.time_and_material

import android.util.Log
import com.elrilix.whitelabel.domain.base.OnUseCaseResult
import com.elrilix.whitelabel.network.NetworkService
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onError
import rx.lang.kotlin.onErrorReturnNull
import rx.schedulers.Schedulers

class TMUseCase(val service: NetworkService) : TMUseCaseWithResultCallback<TMTicket> {

    override fun postTMTicket(tmTicket: TMTicket, callback: OnUseCaseResult<TMTicket>) {
        service.postTMTicket(tmTicket)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onError {
                    Log.d(TMUseCase::class.java.simpleName, "onError: $it")
                    callback.onFinished(null)
                }
                .onErrorReturnNull()
                .subscribe {
                    // Skips that null item so a failed post reaches the callback once.
                    it?.let {
                        callback.onFinished(it)
                    }
                }
    }
}
