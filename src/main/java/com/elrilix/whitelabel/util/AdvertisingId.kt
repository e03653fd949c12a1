/*
 * Resolves a device identifier once per process. init starts an IO coroutine that reuses the ID
 * saved in preferences or, if none is saved, asks Google Play services for the advertising ID and
 * saves it. The result lands in a companion field shared by all instances, so DEVICE_ID returns
 * the unknown placeholder until that coroutine finishes.
 */
package com.elrilix.whitelabel.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AdvertisingId(
    private val sharedPrefs: SharedPreferences,
    private val context: Context
) {

    companion object {
        private const val TAG = "AdvertisingId"
        private const val AD_ID_PREFS = "ad_id_prefs"
        private const val AD_ID_UNKNOWN = "ad_id_unknown"

        private var adId = AD_ID_UNKNOWN

        val DEVICE_ID: String
            get() = adId
    }

    private val scope = CoroutineScope(Dispatchers.IO)

    fun init() {
        scope.launch {
            val adId = initDeviceId() ?: AD_ID_UNKNOWN
            Log.d(TAG, "DEVICE_ID = $adId")
            AdvertisingId.adId = adId
        }
    }

    private suspend fun initDeviceId(): String? {
        // A saved ID wins, so the advertising ID is fetched only while nothing is stored. A failed
        // fetch stores null and is tried again on the next init.
        val oldId = getAdID(sharedPrefs)
        return oldId ?: setUpNewId()
    }

    private suspend fun setUpNewId(): String? {
        val newId = createAdId()
        setAdID(sharedPrefs, newId)
        return newId
    }

    private fun getAdID(prefs: SharedPreferences): String? {
        return prefs.getString(AD_ID_PREFS, null)
    }

    private fun setAdID(prefs: SharedPreferences, value: String?) {
        prefs
            .edit()
            .putString(AD_ID_PREFS, value)
            .apply()
    }

    private suspend fun createAdId(): String? = withContext(Dispatchers.IO) {
        try {
            AdvertisingIdClient
                .getAdvertisingIdInfo(context.applicationContext).id
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
