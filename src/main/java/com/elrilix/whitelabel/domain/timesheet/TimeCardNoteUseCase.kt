/*
 * Posts a time card note on an IO thread and reports on the main thread whether it succeeded. The
 * error step reports false and subscribe reports true.
 */
package com.elrilix.whitelabel.domain.timesheet

import android.util.Log
import com.elrilix.whitelabel.domain.base.OnUseCaseResult
import com.elrilix.whitelabel.model.Activity
import com.elrilix.whitelabel.model.TimeCardNote
import com.elrilix.whitelabel.network.NetworkService
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onError
import rx.lang.kotlin.onErrorReturnNull
import rx.schedulers.Schedulers

class TimeCardNoteUseCase(val service: NetworkService) : TimeCardNoteUseCaseWithResultCallback<Activity> {

    override fun postTimeCardNote(timeCardNote: TimeCardNote, callback: OnUseCaseResult<Boolean>) {
        // The error step and subscribe share this flag, and both run on the main thread because
        // they follow observeOn.
        var failed = false
        service.postTimeCardNote(timeCardNote)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onError {
                Log.d(TimeCardNoteUseCase::class.java.simpleName, "onError: $it")
                failed = true
                callback.onFinished(false)
            }
            .onErrorReturnNull()
            .subscribe {
                // Also runs for the null emitted after a failure, which reports nothing more.
                if (!failed) callback.onFinished(true)
            }
    }
}
