/*
 * Loads the crew category list from the network service and hands the results list to a callback.
 * The request runs on the IO scheduler and the callback runs on the Android main thread.
 */
package com.elrilix.whitelabel.domain.timesheet.daily_reports.crew_categories

import android.util.Log
import com.elrilix.whitelabel.domain.base.OnUseCaseResult
import com.elrilix.whitelabel.network.NetworkService
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onError
import rx.lang.kotlin.onErrorReturnNull
import rx.schedulers.Schedulers

class CrewCategoryUseCase(val service:NetworkService):CrewCategoryUseCaseWithResultCallback<List<CrewCategory>>{
    override fun getCrewCategory(callback: OnUseCaseResult<List<CrewCategory>>) {
        val observable = service.getCrewCategory().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        // A failure is logged and turned into a null item, so the ?. below yields null and the
        // callback gets null instead of a list.
        observable.onError {
            Log.d(CrewCategoryUseCase::class.java.simpleName,"onError: $it")
        }.onErrorReturnNull().subscribe(
            {
                callback.onFinished(it?.results)
            }
        )

    }

}
