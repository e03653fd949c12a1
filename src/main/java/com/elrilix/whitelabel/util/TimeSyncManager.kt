/*
 * Estimates how far the server clock is ahead of the device clock and stores that offset in
 * SharedPreferences. currentOffset reads it back and is 0 until a sync succeeds.
 * syncOffsetWithServer sends the current date and, when the response has both times, saves the
 * offset and emits true. It emits false when either time is missing, and also when there is no
 * network service.
 */
package com.elrilix.whitelabel.util

import android.content.SharedPreferences
import android.util.Log

import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.network.NetworkService
import com.elrilix.whitelabel.network.POSTServerTimeBody
import com.elrilix.whitelabel.network.POSTServerTimeResponse

import java.util.Date

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onError
import rx.schedulers.Schedulers

class TimeSyncManager(val sharedPrefs: SharedPreferences, val networkService: NetworkService? = null) {

    companion object {
        private const val KEY_DEVICE_TIME_OFFSET = "Device.time.offset"
    }

    private fun setCurrentOffset(offsetMilliSec: Long) {
        Log.d("TODOS", "save server offset $offsetMilliSec")
        sharedPrefs.edit().putLong(KEY_DEVICE_TIME_OFFSET, offsetMilliSec).apply()
    }

    val currentOffset: Long get() = sharedPrefs.getLong(KEY_DEVICE_TIME_OFFSET, 0L)

    fun syncOffsetWithServer(): Observable<Boolean> {
        // With a null networkService the whole chain is null and the elvis at the end returns
        // false. An Exception from the call is turned into an empty response, so it maps to false.
        return networkService?.getServerTime(POSTServerTimeBody(ISO8601Date()))
                ?.onExceptionResumeNext(Observable.just(POSTServerTimeResponse(null, null)))
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.onError {
                    Log.d("TODOS", "syncServerCall onError: $it")
                    Observable.just(POSTServerTimeResponse(null, null))
                }
                ?.map {
                    Log.d("TODOS", "syncServerCall result = $it")
                    val offsetWasProvided = it.clientTime != null && it.serverTime != null

                    if (offsetWasProvided) {
                        it.serverTime?.time?.let { serverTime ->
                            it.clientTime?.time?.let { clientTime ->
                                setCurrentOffset(serverTime - (clientTime + Date().time) / 2)
                            }
                        }
                    }

                    return@map offsetWasProvided
                } ?: return Observable.just(false)
    }
}
