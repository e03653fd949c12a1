/*
 * Firebase messaging service that hands each incoming message straight to an injected use case.
 * When a new registration token arrives, it is stored and sent to the server only if it differs
 * from the stored one. All dependencies are injected in the init block, so they are set before any
 * callback runs.
 */
package com.elrilix.whitelabel.service

import android.util.Log
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.domain.gcm.SendDeviceGCMTokenUseCase
import com.elrilix.whitelabel.domain.notification.HandleFirebaseRemoteMessageUseCase
import com.elrilix.whitelabel.network.NetworkService
import com.elrilix.whitelabel.util.AccountManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import javax.inject.Inject

class CCSFirebaseMessagingService : FirebaseMessagingService() {

    @Inject lateinit var accountManager : AccountManager

    @Inject lateinit var service : NetworkService

    @Inject lateinit var db: StorIOSQLite

    @Inject lateinit var handleFirebaseRemoteMessageUseCase : HandleFirebaseRemoteMessageUseCase

    init {
        // Injection runs at construction, so the app component must already be available when the
        // system creates this service.
        DaggerService.getAppComponent().inject(this)
    }

    companion object {

        const val TAG = "CCSFirebaseService"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        handleFirebaseRemoteMessageUseCase.run(remoteMessage)
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token")
        // An identical token leaves the stored state untouched and sends nothing.
        if (accountManager.notificationManager.notificationToken == token) {

        }else {
            accountManager.notificationManager.notificationToken = token
            // The sent flag is cleared before the send starts, so the new token counts as
            // undelivered until the use case records otherwise.
            accountManager.notificationManager.notificationTokenSend = false
            SendDeviceGCMTokenUseCase(
                accountManager.notificationManager,
                service,
            ).run()
        }
    }
}
