/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging entry point (see FirebaseMessagingService.kt for
 * why): only the auto-init switch the app sets.
 */
package com.google.firebase.messaging

/**
 * Ignores manifest auto-init settings the library reads.
 */
class FirebaseMessaging private constructor() {

    /** Whether this app instance registers for messages by itself; on unless switched off. */
    @Volatile
    var isAutoInitEnabled: Boolean = true

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
