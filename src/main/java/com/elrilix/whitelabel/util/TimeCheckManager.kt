/*
 * Detects clock changes by saving a baseline pair of elapsed realtime since boot and wall-clock
 * millis. setCurrentPairActive stores the baseline, and wereChangesInSystemClock compares the
 * wall-minus-elapsed gap now with the saved gap. With no valid baseline, or a gap that has moved
 * by one second or more, it reports a change. A broadcast receiver deletes the baseline on time,
 * date or timezone broadcasts, so checks report a change until a new baseline is saved.
 */
package com.elrilix.whitelabel.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.SystemClock

import java.util.Date
import kotlin.math.abs

class TimeCheckManager(val sharedPrefs: SharedPreferences) {

    companion object {
        private const val KEY_DEVICE_TIME_PAIR = "Device.time.pair"
        private const val PAIR_SEPARATOR = "@PAIR@"
        val ALLOWED_DIFFERENCE_MILLISECONDS = 1000L
    }

    fun setCurrentPairActive() {
        sharedPrefs.edit().putString(KEY_DEVICE_TIME_PAIR, getStringFromPair(getCurrentPair())).apply()
    }

    fun wereChangesInSystemClock(): Boolean {
        val currentPair = getCurrentPair()
        val savedPair = getSavedPair()
        // Example: saved "1000@PAIR@1700000" gives 1699000 and a current pair (6000, 1705500)
        // gives 1699500; 500 is below 1000, so the result is false.
        val savedPairDifference = getPairDifference(savedPair) ?: return true
        return abs(getPairDifference(currentPair)!!.minus(savedPairDifference)) >= ALLOWED_DIFFERENCE_MILLISECONDS
    }

    private fun getCurrentPair(): Pair<Long, Long> {
        return Pair(
            SystemClock.elapsedRealtime(),
            Date().time
        )
    }

    private fun getSavedPair(): Pair<Long?, Long?>? {
        return getPairFromString(sharedPrefs.getString(KEY_DEVICE_TIME_PAIR, null))
    }

    private fun getStringFromPair(pair: Pair<Long, Long>): String {
        return "${pair.first}$PAIR_SEPARATOR${pair.second}"
    }

    /**
     * Without the separator the result is null; a half that is not a number becomes a null field,
     * which getPairDifference treats as having no baseline.
     */
    private fun getPairFromString(string: String?): Pair<Long?, Long?>? {
        string?.let {
            val index = it.indexOf(PAIR_SEPARATOR)
            if (index > -1) {
                return Pair(it.substring(0, index).toLongOrNull(), it.substring(index + PAIR_SEPARATOR.length).toLongOrNull())
            }
        }

        return null
    }

    /**
     * Returns null if the pair or either value is missing, so a corrupt baseline counts as a
     * change.
     */
    private fun getPairDifference(pair: Pair<Long?, Long?>?): Long? {
        if (pair?.first == null || pair.second == null) return null
        return pair.second!! - pair.first!!
    }

    private fun clearSavedPair() {
        sharedPrefs.edit().remove(KEY_DEVICE_TIME_PAIR).apply()
    }

    // TIME CHANGE RECEIVER
    private lateinit var timeChangeReceiver: TimeChangeReceiver

    interface UserChangedTimeCallback {
        fun onUserChangedTime()
    }

    fun subscribeForTimeChange(context: Context, callback: UserChangedTimeCallback? = null) {
        val filterTimeChange = IntentFilter()
        filterTimeChange.addAction("android.intent.action.TIME_SET")
        filterTimeChange.addAction("android.intent.action.DATE_CHANGED")
        filterTimeChange.addAction("android.intent.action.TIMEZONE_CHANGED")

        timeChangeReceiver = TimeChangeReceiver(callback)
        // The callback runs after the saved pair is deleted, so a check made inside the callback
        // returns true.
        context.registerReceiver(timeChangeReceiver, filterTimeChange)
    }

    /**
     * Any exception is swallowed, including when subscribe was never called and the lateinit
     * receiver is unset, or the receiver is already unregistered.
     */
    fun unsubscribeFromTimeChange(context: Context) {
        try {
            context.unregisterReceiver(timeChangeReceiver)
        } catch (e: Exception) {}
    }

    /**
     * Inner class, so onReceive can call clearSavedPair on this manager's preferences.
     */
    private inner class TimeChangeReceiver(val callback: UserChangedTimeCallback?): BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            clearSavedPair()
            callback?.onUserChangedTime()
        }
    }
}
