/*
 * Turns a tapped notification's intent into navigation. It reads the "type" extra and passes it,
 * with all the extras, to the suspending NotificationNavigateUseCase. An intent without a type is
 * logged and ignored.
 */
package com.elrilix.whitelabel.domain.notification

import android.content.Intent
import android.util.Log

class HandleNotificationIntentUseCase(
    private val notificationNavigateUseCase: NotificationNavigateUseCase,
) {
    companion object {
        private const val TAG = "HandleNotIntentUseCase"
    }

    suspend fun run(intent: Intent) {
        val type = intent.getStringExtra("type")

        if (type == null) {
            Log.d(TAG, "notification intent doesn't have needed extras")
            return
        }

        notificationNavigateUseCase.run(type, intent.extras)
    }
}
