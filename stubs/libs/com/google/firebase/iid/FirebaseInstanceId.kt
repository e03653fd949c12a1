/*
 * Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid). A real registration token comes from
 * Google's servers; this one is made locally: a random token, made once per process and handed out through
 * play-services-tasks' real Task, as the app expects.
 */
package com.google.firebase.iid

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

class FirebaseInstanceId private constructor() {

    /**
     * Lost when the process ends; the library stores its token across restarts.
     */
    private val result: InstanceIdResult by lazy { Result(randomString(96)) }

    /** A completed task with this instance's token. */
    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(result)

    private class Result(override val token: String) : InstanceIdResult

    companion object {
        private val instance = FirebaseInstanceId()
        private val random = SecureRandom()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance

        private fun randomString(bytes: Int): String {
            val buffer = ByteArray(bytes)
            random.nextBytes(buffer)
            return Base64.encodeToString(buffer, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }
    }
}
