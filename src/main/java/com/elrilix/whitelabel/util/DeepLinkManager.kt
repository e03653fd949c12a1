/*
 * Stores a pending deep-link URL and an active flag in SharedPreferences. isActiveDeepLink is true
 * only when the flag is set and a non-empty URL is stored, so clearing either one deactivates it.
 */
package com.elrilix.whitelabel.util

import android.content.SharedPreferences

class DeepLinkManager(val sharedPrefs: SharedPreferences) {
    val isActiveDeepLink: Boolean get() =
        sharedPrefs.getBoolean(KEY_IS_ACTIVE_DEEP_LINK, false) &&
        deepLink.isNullOrEmpty().not()

    fun setActiveDeepLink(value: Boolean) {
        // The write is applied asynchronously, and any exception is swallowed, so callers get no
        // failure signal.
        try {
            sharedPrefs.edit().putBoolean(KEY_IS_ACTIVE_DEEP_LINK, value).apply()
        } catch (e: Exception) {}
    }

    /**
     * An unset key yields an empty string, which isActiveDeepLink treats the same as a cleared
     * URL.
     */
    val deepLink: String? get() = sharedPrefs.getString(KEY_DEEP_LINK_URL, "")

    fun setDeepLink(value: String?) {
        try {
            sharedPrefs.edit().putString(KEY_DEEP_LINK_URL, value).apply()
        } catch (e: Exception) {}
    }

    companion object {
        private const val KEY_IS_ACTIVE_DEEP_LINK = "DeepLinkManager.isActiveDeepLink"
        private const val KEY_DEEP_LINK_URL = "DeepLinkManager.deepLinkUrl"
    }
}
