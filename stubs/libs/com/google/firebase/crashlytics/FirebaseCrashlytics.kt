/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), whose reports go to Google's
 * servers. This one writes what the app records to the Android log (tag "FirebaseCrashlytics") instead.
 */
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    /** A breadcrumb for the next report. */
    fun log(message: String) {
        Log.i(TAG, message)
    }

    /** A non-fatal exception report. */
    fun recordException(throwable: Throwable) {
        Log.w(TAG, "Non-fatal exception recorded", throwable)
    }

    /** A key/value pair attached to the next report. */
    fun setCustomKey(key: String, value: Int) {
        // Only Int values here; the library also takes other types.
        Log.i(TAG, "$key = $value")
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
