/*
 * Stand-in for Firebase Instance ID's InstanceIdResult (see FirebaseInstanceId.kt for why).
 */
package com.google.firebase.iid

/** This app instance's messaging registration token. */
interface InstanceIdResult {
    /**
     * No id here, unlike the library's.
     */
    val token: String
}
