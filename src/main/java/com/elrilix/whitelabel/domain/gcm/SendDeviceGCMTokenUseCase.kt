/*
 * Registers the device's notification token with the server at most once per sent flag. run sends
 * only when a token is stored and notificationTokenSend is false. The request is built from the
 * token, the numeric app id, the literal type "FCM" and the advertising device id. It runs on an
 * IO thread and its result is handled on the main thread. Failures are logged and replaced by an
 * empty DeviceRegistrationResponse. The flag is set only when the response carries a dateCreated,
 * so while it stays false a later run sends again.
 */
package com.elrilix.whitelabel.domain.gcm

import android.util.Log

import com.elrilix.whitelabel.domain.base.BaseUseCase
import com.elrilix.whitelabel.extensions.log
import com.elrilix.whitelabel.model.DeviceRegistrationResponse
import com.elrilix.whitelabel.network.NetworkService
import com.elrilix.whitelabel.network.POSTGCMDevice
import com.elrilix.whitelabel.util.AdvertisingId
import com.elrilix.whitelabel.util.NotificationDataManager

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class SendDeviceGCMTokenUseCase(
    var notificationDataManager: NotificationDataManager,
    var service: NetworkService
) : BaseUseCase() {

    override fun run() {
        if (!notificationDataManager.notificationToken.isNullOrEmpty()) {
            if (!notificationDataManager.notificationTokenSend) {
                sendNotificationToken()
            }
        }
    }

    private fun sendNotificationToken() {
        log("sendRegistrationToServer ${notificationDataManager.notificationToken}")
        // The app id becomes an Int used both as the id and in the name; for example, 12 gives the
        // name "12_gcm".
        val appId = service.appId.toInt()
        Log.d(TAG, "deviceId: ${AdvertisingId.DEVICE_ID}")
        val posttoken = POSTGCMDevice(
            notificationDataManager.notificationToken!!,
            "${appId}_gcm",
            appId,
            "FCM",
            AdvertisingId.DEVICE_ID
        )
        service.sendDeviceToken(posttoken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn {
                it.printStackTrace()
                Log.e(TAG, "send device token error", it)
                log("onError: $it")
                DeviceRegistrationResponse()
            }
            .subscribe {
                // The flag is set only when dateCreated is present. Otherwise it stays false and
                // the next run retries.
                if (it.dateCreated != null) {
                    notificationDataManager.notificationTokenSend = true
                }
                log("registered $it")
            }
    }

    companion object {
        private const val TAG = "SendGCMToken"
    }
}
