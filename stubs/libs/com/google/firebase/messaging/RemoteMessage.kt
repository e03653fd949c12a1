/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (see FirebaseMessagingService.kt for why): a pushed
 * message with its sender, its data map and an optional notification part. Hosts and tests build one with
 * RemoteMessage(mapOf("key" to "value"), from = "...", notification = RemoteMessage.Notification("body")).
 */
package com.google.firebase.messaging

class RemoteMessage @JvmOverloads constructor(
    /** The message's data payload. */
    val data: Map<String, String>,
    /** Who sent the message. */
    val from: String? = null,
    /** The notification part, when the message has one. */
    val notification: Notification? = null
) {

    /** The notification part of a message. */
    class Notification(val body: String?)
}
