/*
 * Asks the server to remove this device's notification token, then reports completion through the
 * callback; with no stored token, the callback fires at once. The request runs on an IO thread and
 * its result is handled on the main thread.
 */
package com.elrilix.whitelabel.domain.gcm

import android.util.Log

import com.elrilix.whitelabel.domain.base.BaseUseCaseWithCallback
import com.elrilix.whitelabel.domain.base.OnUseCaseFinished
import com.elrilix.whitelabel.network.DELETEGCMDevice
import com.elrilix.whitelabel.network.NetworkService
import com.elrilix.whitelabel.util.NotificationDataManager

import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onError
import rx.schedulers.Schedulers

class ClearDeviceGCMTokenUseCase(
    var notificationDataManager: NotificationDataManager,
    var service: NetworkService
) : BaseUseCaseWithCallback() {
    override fun run(callback: OnUseCaseFinished) {
        if (!notificationDataManager.notificationToken.isNullOrEmpty()) {
            service.removeDeviceToken(notificationDataManager.notificationToken!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onError {
                    Log.d("CCSFirebaseService", "onError: $it")
                }
                .onErrorReturn {
                    DELETEGCMDevice(it.toString())
                }.subscribe({
                    Log.d("CCSFirebaseService", "token removed $it")
                    notificationDataManager.notificationTokenSend = false
                    callback.onFinished()
                })
        } else {
            callback.onFinished()
        }
    }
}
