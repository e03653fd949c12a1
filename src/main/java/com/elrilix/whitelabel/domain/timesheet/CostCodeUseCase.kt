/*
 * Fetches cost codes for a list of projects page by page. Each page's results go to the callback
 * as soon as they arrive, and onFinished is called once the server stops reporting a next page.
 * Each later page is a new request started from inside the previous subscription.
 */
package com.elrilix.whitelabel.domain.timesheet

import android.util.Log
import com.elrilix.whitelabel.domain.base.OnUseCaseResultWithFinish
import com.elrilix.whitelabel.model.CostCode
import com.elrilix.whitelabel.network.NetworkService
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onError
import rx.lang.kotlin.onErrorReturnNull
import rx.schedulers.Schedulers

class CostCodeUseCase(var service: NetworkService) : CostCodeUseCaseWithResultCallback {

    override fun getCostCodesByProjectIds(
        projectIds: List<Long>,
        callback: OnUseCaseResultWithFinish<List<CostCode>>,
        page: Int
    ) {
        service.getCostCodesByProjectIds(page, projectIds)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturnNull()
            .onError {
                Log.d(CostCodeUseCase::class.java.simpleName, "onError: $it")
                callback.onFinished()
            }
            .subscribe {
                if (it?.results != null) {
                    callback.onResult(it.results)
                }
                // Load the following page while the server reports more results
                if (it?.next != null) {
                    // For example, if page 1 has a next page and page 2 does not, onResult runs
                    // twice and onFinished runs once.
                    getCostCodesByProjectIds(projectIds, callback, page + 1)
                } else {
                    callback.onFinished()
                }
            }
    }
}
