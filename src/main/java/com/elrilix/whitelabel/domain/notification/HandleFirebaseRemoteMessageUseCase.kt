/*
 * Entry point for an incoming Firebase message. It logs the sender, drops the message when the
 * account has no token, and otherwise hands the data payload to HandleMessageDataUseCase.
 */
package com.elrilix.whitelabel.domain.notification

import android.util.Log
import com.elrilix.whitelabel.util.AccountManager
import com.google.firebase.messaging.RemoteMessage
import javax.inject.Inject

class HandleFirebaseRemoteMessageUseCase
@Inject
constructor(
    private val handleMessageDataUseCase: HandleMessageDataUseCase,
    private val accountManager: AccountManager,
) {
    companion object {
        private const val TAG = "FirebaseMessageUseCase"
    }

    fun run(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.from)

        // Messages that arrive while no token is stored are ignored entirely, so no notification
        // is built.
        if (accountManager.token == null) return

        Log.d(TAG, "Message data payload: " + remoteMessage.data)

        handleMessageDataUseCase.run(remoteMessage.data)

        // The notification part is only logged; the data payload drives all handling.
        if (remoteMessage.notification != null) {
            val body: String? = remoteMessage.notification?.body
            Log.d(TAG, "Message Notification Body: $body")
        }
    }
}
