/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase:firebase-messaging).
 * Push delivery needs Google's servers and Play services on a device, which this build does not rebuild;
 * this is a plain Android Service with the two callbacks the app overrides. Nothing calls them by itself:
 * a host or a test starts the service (e.g. Robolectric.buildService(...).create()) and calls
 * onMessageReceived(RemoteMessage(data)) or onNewToken(token) on it, as FCM would.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    /** Called for each message pushed to this app. */
    open fun onMessageReceived(message: RemoteMessage) {}

    /** Called when this app instance gets a new registration token. */
    open fun onNewToken(token: String) {}

    /** Not a bound service. */
    override fun onBind(intent: Intent?): IBinder? = null
}
