/*
 * Times how long the location picker's map preparation, tile loading, reverse geocoding and saving
 * take, using timerMap as the shared record of which operations are running and when each started.
 * A start call records a start time and schedules a check five seconds later. A stop call removes
 * the entry, and the check raises a prompt only if the very same entry is still there. While a
 * save is being timed, no new non-save timers start, and startSave wipes all others first.
 * fetchAddressString turns a tapped LatLng into a single display string.
 */
package com.elrilix.whitelabel.viewmodel

import android.content.Context
import android.location.Address
import android.util.Log

import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.Variable
import com.google.android.gms.maps.model.LatLng

import java.util.Locale
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import pl.charmas.android.reactivelocation.ReactiveLocationProvider

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Keeps timers for preparing and loading the map, looking up the address and saving.
 * If one of them is still running after 5 seconds, a cancel/retry prompt is shown.
 * The map prompt is shown at most once per instance.
 */
class LocationPickerViewModel(bundle: JvmBundle) : ViewModel(bundle) {

    companion object {
        const val TAG = "LocationPicker"
        /**
         * Number of seconds after which a timer that is still running triggers its prompt.
         */
        const val WAIT_TIME = 5L
        const val TYPE_SAVE = "TYPE_SAVE"
        const val TYPE_ADDRESS = "TYPE_ADDRESS"
        const val TYPE_LOADING = "TYPE_LOADING"
        const val TYPE_PREPARING = "TYPE_PREPARING"

        fun create() = LocationPickerViewModel(JvmBundle())
    }

    @Inject
    lateinit var context: Context

    @Inject
    lateinit var syncManager: SyncManager

    override val title: String = "Pick Location"

    var enteredAddress: Variable<String?> = Variable(null)

    var location: LatLng? = null
    var tappedAddress: String? = null

    /**
     * The timer check and noInternet both clear this before showing the map prompt, so whichever
     * comes first uses the only allowance.
     */
    var allowMapCancelRetry = true
    var showMapCancelRetry: Variable<Boolean> = Variable(false)
    var showSaveCancelRetry: Variable<Boolean> = Variable(false)
    /**
     * Maps a timer key to the millisecond time it was started. Per-position keys append the
     * position, so TYPE_LOADING with position 2 becomes TYPE_LOADING2.
     */
    private val timerMap: MutableMap<String, Long> = mutableMapOf()

    init {
        DaggerService.appComponent.inject(this)
    }

    fun startLoading(position: Int) {
        // Skipped while a save is being timed, so map work that follows a save cannot raise the
        // map prompt.
        if (!hasTimer(TYPE_SAVE)) {
            startTimer(TYPE_LOADING + position)
        }
    }

    fun stopLoading(position: Int) {
        stopTimer(TYPE_LOADING + position)
    }

    private fun startAddress() {
        if (!hasTimer(TYPE_SAVE)) {
            startTimer(TYPE_ADDRESS)
        }
    }

    private fun stopAddress() {
        stopTimer(TYPE_ADDRESS)
    }

    fun onMapPreparing(position: Int) {
        if (!hasTimer(TYPE_SAVE)) {
            startTimer(TYPE_PREPARING + position)
        }
    }

    fun onMapReady(position: Int) {
        stopTimer(TYPE_PREPARING + position)
    }

    fun startSave() {
        // Clearing first means any loading, preparing or address checks still scheduled will find
        // no entry and do nothing.
        stopAllTimers()
        startTimer(TYPE_SAVE)
    }

    fun mapLoaded() {
        stopTimer(TYPE_SAVE)
    }

    private fun startTimer(type: String) {
        Log.d(TAG, "startTimer $type")
        val time = System.currentTimeMillis()

        // Starting the same key again overwrites its time, so an earlier scheduled check no longer
        // matches.
        timerMap[type] = time

        // The subscription is not kept, so the check for a stopped timer still fires after five
        // seconds; the time comparison below is what ignores it.
        Observable.timer(WAIT_TIME, TimeUnit.SECONDS)
                .flatMap {
                    Observable.just(true)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    Log.d(TAG, "timer $type")
                    if (type == TYPE_SAVE) {
                        // Example: a key started at 1000 ms, stopped, then restarted at 3000 ms.
                        // The first check finds 3000 rather than 1000 and does nothing, so only
                        // the second check can show the prompt.
                        if (timerMap.containsKey(type) && timerMap[type] == time && !showSaveCancelRetry.value) {
                            Log.d(TAG, "showSaveCancelRetry = true")
                            showSaveCancelRetry.value = true
                        }
                    } else {
                        // Every non-save key shares this one map prompt, so the first loading,
                        // preparing or address timer to expire is the one that shows it.
                        if (timerMap.containsKey(type) && timerMap[type] == time && !showMapCancelRetry.value) {
                            if (allowMapCancelRetry) {
                                Log.d(TAG, "showMapCancelRetry = true is connected: ${syncManager.connected.value}")
                                allowMapCancelRetry = false
                                showMapCancelRetry.value = true
                            }
                        }
                    }
                }
    }

    private fun stopTimer(type: String) {
        Log.d(TAG, "stopTimer $type")
        timerMap.remove(type)
    }

    private fun hasTimer(name: String) = timerMap.containsKey(name)

    fun stopAllTimers() {
        Log.d(TAG, "stopAllTimers")
        timerMap.clear()
    }

    fun fetchAddressString(location: LatLng): Observable<String?> {
        this.location = location
        tappedAddress = null
        // The address timer starts when this method is called, not when the returned observable is
        // subscribed.
        startAddress()
        return ReactiveLocationProvider(context)
                .getReverseGeocodeObservable(
                        location.latitude,
                        location.longitude,
                        1)
                .onErrorReturn {
                    // A failed lookup becomes a made-up address whose two lines are the latitude
                    // and longitude. The caller then gets a string such as "51.5, -0.12" instead
                    // of an error.
                    val address = Address(Locale.getDefault())
                    address.setAddressLine(0, location.latitude.toString())
                    address.setAddressLine(1, location.longitude.toString())

                    return@onErrorReturn mutableListOf(address)
                }
                .map {
                    // An empty result list gives null, while an address with no lines (maxIndex
                    // below 0) gives an empty string.
                    val address = it?.firstOrNull() ?: return@map null
                    val addressString = StringBuilder()
                    val maxIndex = address.maxAddressLineIndex
                    if (maxIndex >= 0) {
                        var i = 0
                        while (true) {
                            if (i > 0) addressString.append(", ")
                            addressString.append(address.getAddressLine(i))
                            if (i == maxIndex) break
                            ++i
                        }
                    }
                    return@map addressString.toString()
                }
                .doOnNext {
                    // Reached only when a value arrives, so the address timer keeps running if the
                    // lookup never emits.
                    tappedAddress = it
                    stopAddress()
                }

    }

    /**
     * Shows the map prompt at once without waiting for a timer, using up the same single
     * allowance.
     */
    fun noInternet() {
        if (allowMapCancelRetry) {
            allowMapCancelRetry = false
            showMapCancelRetry.value = true
        }
    }

}
