/*
 * Keeps one boolean flag in the given SharedPreferences. Reads default to false when the flag is
 * unset, and writes go through apply, which saves asynchronously.
 */
package com.elrilix.whitelabel.util

import android.content.SharedPreferences

class UserFlagManager(val sharedPrefs: SharedPreferences) {

    var allowQuestionCopy: Boolean
        get() = sharedPrefs.getBoolean(KEY_ALLOW_QUESTION_COPY, false)

        set(value) {
            try {
                sharedPrefs.edit().putBoolean(KEY_ALLOW_QUESTION_COPY, value).apply()
            } catch (e: Exception) {
            }
        }

    companion object {
        private const val KEY_ALLOW_QUESTION_COPY = "AccountManager.allowQuestionCopy"
    }
}
