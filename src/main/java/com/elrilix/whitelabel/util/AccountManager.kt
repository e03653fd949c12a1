/*
 * Keeps the signed-in session in SharedPreferences: the user as JSON, and an access token
 * encrypted with keys that are generated once and stored under their own key. The constructor
 * loads or creates those keys before any token is read or written, and hands them to the
 * notification data manager. Role checks read the stored user on each call. logOut wipes
 * preferences and database tables, keeping only the keys and the messaging token, then emits the
 * reason to subscribers.
 */
package com.elrilix.whitelabel.util

import android.content.SharedPreferences
import com.elrilix.whitelabel.db.DbOpenHelper
import com.elrilix.whitelabel.extensions.json
import com.elrilix.whitelabel.extensions.putJson
import com.elrilix.whitelabel.model.InternalUser
import com.elrilix.whitelabel.model.User
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import rx.lang.kotlin.PublishSubject
import rx.subjects.PublishSubject

class AccountManager(val sharedPrefs: SharedPreferences, val dbOpenHelper: DbOpenHelper, val db: StorIOSQLite) {
    companion object {
        val KEY_USER = "AccountManager.user"
        private val KEY_KEYS = "AccountManager.keys"
        private val KEY_TOKEN = "AccountManager.token"
    }

    val notificationManager: NotificationDataManager = NotificationDataManager(sharedPrefs)

    /**
     * Both parts are needed: a token that no longer decrypts reads as null, so the session then
     * counts as absent.
     */
    val hasUser: Boolean
        get() = this.user != null && this.token != null

    val userFlagManager: UserFlagManager = UserFlagManager(sharedPrefs)

    val deepLinkManager: DeepLinkManager = DeepLinkManager(sharedPrefs)

    /**
     * Nothing is cached: every get parses the JSON again, and every set writes through with apply.
     */
    var user: User?
        get() {
            return sharedPrefs.json(KEY_USER, User::class.java)
        }
        set(value) {
            sharedPrefs.edit().putJson(KEY_USER, value).apply()
        }

    /**
     * Renamed on the JVM because the property getter already takes the name getUser.
     */
    @JvmName("currentUser")
    fun getUser(): User? = user

    var token: String?
        get() {
            // A token stored under keys that have since been replaced fails to decrypt, and the
            // catch turns that into null.
            val str = sharedPrefs.getString(KEY_TOKEN, null) ?: return null
            return try {
                val cipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(str)
                AesCbcWithIntegrity.decryptString(cipherTextIvMac, keys)
            } catch (ex: Exception) {
                null
            }
        }
        set(value) {
            try {
                if (value != null) {
                    val str = AesCbcWithIntegrity.encrypt(value, keys)
                    sharedPrefs.edit().putString(KEY_TOKEN, str.toString()).apply()
                } else {
                    sharedPrefs.edit().remove(KEY_TOKEN).apply()
                }
            } catch (ex: Exception) {
                // Encryption failures leave the stored token unchanged.
            }
        }

    private val keys: AesCbcWithIntegrity.SecretKeys

    /**
     * A stored key string that does not split into exactly two parts on colons is replaced by
     * fresh keys, so any token encrypted earlier no longer decrypts.
     */
    init {
        var kenStr = sharedPrefs.getString(KEY_KEYS, null)
        if (kenStr != null) {
            val split = kenStr.split(":".toRegex()).toTypedArray()
            if (split.size != 2) {
                val keys = AesCbcWithIntegrity.generateKey()
                kenStr = AesCbcWithIntegrity.keyString(keys)
                sharedPrefs.edit().putString(KEY_KEYS, kenStr).apply()
            }
        } else {
            val keys = AesCbcWithIntegrity.generateKey()
            kenStr = AesCbcWithIntegrity.keyString(keys)
            sharedPrefs.edit().putString(KEY_KEYS, kenStr).apply()
        }
        keys = AesCbcWithIntegrity.keys(kenStr)
        notificationManager.keys = keys
    }

    fun isAdminOrSupervisor(): Boolean {
        // Roles are compared ignoring case. With no stored user, both comparisons receive null and
        // return false.
        return (user?.role.equals(ROLE.CLIENT_ADMIN.toString(), true)
                || user?.role.equals(ROLE.SUPERVISOR.toString(), true))
    }

    fun isAdminOrSupervisor(user: InternalUser): Boolean {
        return (user.role.equals(ROLE.CLIENT_ADMIN.toString(), true)
                || user.role.equals(ROLE.SUPERVISOR.toString(), true))
    }

    fun isNotTraineeUser(user: InternalUser): Boolean {
        return (user.role.equals(ROLE.CLIENT_ADMIN.toString(), true)
                || user.role.equals(ROLE.CLIENT_USER.toString(), true)
                || user.role.equals(ROLE.READ_ONLY.toString(), true)
                || user.role.equals(ROLE.SUPERVISOR.toString(), true))
    }

    val logoutListener: PublishSubject<LogOutReason> = PublishSubject()

    fun logOut(reason: LogOutReason) {
        // Does nothing unless both a user and a token are present, so no reason is emitted in that
        // case.
        if (hasUser) {
            user = null
            token = null
            val key = sharedPrefs.getString(KEY_KEYS, "")
            val firebaseToken = sharedPrefs.getString("AccountManager.firebaseMessagingToken", "")
            // The two kept values are read before this call because clear removes every key in
            // this preferences file.
            sharedPrefs.edit().clear().apply()
            // Keep the encryption keys and the messaging token across logouts.
            sharedPrefs.edit().putString(KEY_KEYS, key).apply()
            sharedPrefs.edit().putString("AccountManager.firebaseMessagingToken", firebaseToken).apply()
            dbOpenHelper.resetAllTables(db)
            logoutListener.onNext(reason)
        }
    }
}
