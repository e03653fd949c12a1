package com.elrilix.whitelabel.util

import android.content.Context
import android.content.SharedPreferences
import com.elrilix.whitelabel.dagger.DaggerService
import javax.inject.Inject

/**
 * SharedPreferences-backed store for the time card's timer state. The app component injects the
 * preferences when the helper is built, so it reads and writes the app's shared preferences.
 */
class TimerDataSharedPrefHelper(val context: Context) {

    /**
     * Set only by the inject call in init. Any access before that throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var sharedPreferences: SharedPreferences

    init {
        DaggerService.getAppComponent().inject(this)
    }

    /**
     * When the running meal timer ends, in epoch milliseconds; null when no meal timer runs.
     */
    var mealTimerEnd: Long?
        get() = sharedPreferences.getLong(MEAL_TIMER_END, 0L).takeIf { it > 0L }
        set(value) {
            sharedPreferences.edit().apply {
                // A stored 0 or negative value reads back as null, the same as a removed key.
                if (value == null) remove(MEAL_TIMER_END) else putLong(MEAL_TIMER_END, value)
            }.apply()
        }

    companion object {
        private const val MEAL_TIMER_END = "timer_data_meal_timer_end"
    }
}
