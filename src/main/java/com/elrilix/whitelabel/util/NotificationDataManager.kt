/*
 * Keeps notification state in SharedPreferences: the messaging token, a flag for whether it was
 * sent, the open-issue count and an open-issue-changed flag. The token is stored encrypted with
 * AesCbcWithIntegrity under keys, so keys must be assigned before the token is read or written.
 * Setting the count or the changed flag also sets isOpenIssueCountChanged to true. Exceptions in
 * the setters and during token decryption are caught and dropped.
 */
package com.elrilix.whitelabel.util

import android.content.SharedPreferences
import com.elrilix.whitelabel.util.AesCbcWithIntegrity.CipherTextIvMac
import com.elrilix.whitelabel.util.AesCbcWithIntegrity.SecretKeys
import com.elrilix.whitelabel.util.AesCbcWithIntegrity.decryptString
import com.elrilix.whitelabel.util.AesCbcWithIntegrity.encrypt

class NotificationDataManager(val sharedPrefs: SharedPreferences) {
    /**
     * If keys is still unset, the access fails inside the token try blocks. The getter then
     * returns null and the setter stores nothing.
     */
    lateinit var keys: SecretKeys

    val isOpenIssueCountChanged: Variable<Boolean> =
        Variable(false)

    var notificationToken: String?
    get() {
        // Stays null both when no token is stored and when the stored text cannot be decrypted
        // with keys.
        var decryptedValue: String? = null
        val encryptedValue = sharedPrefs.getString(KEY_FIREBASE_MESSAGING_TOKEN, null)
        if (encryptedValue != null) {
            try {
                decryptedValue = decryptString(
                    CipherTextIvMac(encryptedValue),
                    keys
                )
            } catch (e: Exception) {
                // an unreadable token is treated as missing
            }
        }

        return decryptedValue
    }

    set(value) {
        try {
            // Assigning null deletes the entry, so the getter then returns null.
            if (value != null)
                // Stores the string form of the encrypted value, which the notificationToken getter parses
                // back with CipherTextIvMac(String).
                sharedPrefs.edit().putString(KEY_FIREBASE_MESSAGING_TOKEN, encrypt(value, keys).toString()).apply()
            else
                sharedPrefs.edit().remove(KEY_FIREBASE_MESSAGING_TOKEN).apply()
        } catch (e: Exception) {
        }

    }

    var notificationTokenSend: Boolean
    get() {
        return sharedPrefs.getBoolean(KEY_IS_FIREBASE_MESSAGING_TOKEN_SEND, false)
    }

    set(value) {
        try {
            sharedPrefs.edit().putBoolean(KEY_IS_FIREBASE_MESSAGING_TOKEN_SEND, value).apply()
        } catch (e: Exception) {
        }

    }

    var openIssuesCount: Int
    get() {
        return sharedPrefs.getInt(KEY_OPEN_ISSUES_COUNT, 0)
    }

    set(value) {
        // The flag is set before the write. This happens even when the value is unchanged or the
        // write fails.
        isOpenIssueCountChanged.setValue(true)
        try {
            sharedPrefs.edit().putInt(KEY_OPEN_ISSUES_COUNT, value).apply()
        } catch (e: Exception) {
        }

    }

    var openIssueChanged: Boolean
    get() {
        // Defaults to true when nothing has been stored yet.
        return sharedPrefs.getBoolean(KEY_OPEN_ISSUE_CHANGED, true)
    }

    set(value) {
        // Raises the same isOpenIssueCountChanged flag as openIssuesCount.
        isOpenIssueCountChanged.setValue(true)
        try {
            sharedPrefs.edit().putBoolean(KEY_OPEN_ISSUE_CHANGED, value).apply()
        } catch (e: Exception) {
        }

    }

    companion object {
        const val KEY_OPEN_ISSUES_COUNT = "AccountManager.openIssuesCount"
        const val KEY_OPEN_ISSUE_CHANGED = "AccountManager.openIssueChanged"
        const val KEY_FIREBASE_MESSAGING_TOKEN = "AccountManager.firebaseMessagingToken"
        private const val KEY_IS_FIREBASE_MESSAGING_TOKEN_SEND = "AccountManager.firebaseMessagingTokenSend"
    }
}
