/*
 * Feeds device locations into the observable currentLocation. start first binds one last known
 * fix, then a stream of high-accuracy updates every 5000 ms, and stop ends that update stream.
 * Location errors are turned into null and then filtered out, so they never reach currentLocation.
 */
package com.elrilix.whitelabel.util

import android.content.Context
import android.location.Location
import com.elrilix.whitelabel.extensions.bindTo
import com.google.android.gms.location.LocationRequest
import pl.charmas.android.reactivelocation.ReactiveLocationProvider
import rx.Subscription

class LocationService(context: Context) {

    val locationProvider = ReactiveLocationProvider(context)

    val currentLocation: Variable<Location?> =
        Variable(null)

    var subscription: Subscription? = null

    fun start() {
        // Calling start again first drops the previous update subscription, so two update streams
        // are not bound at once.
        subscription?.unsubscribe()

        // request last known location
        val lastKnownLocation = locationProvider
            .lastKnownLocation
            .take(1)
            .onErrorReturn { null }
            .filter { it != null }
        lastKnownLocation.bindTo(currentLocation)

        //request updates
        val request = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(5000)

        val updatedLocation = locationProvider
            .getUpdatedLocation(request)
            .onErrorReturn { null }
            .filter { it != null }
        subscription = updatedLocation.bindTo(currentLocation)
    }

    fun stop() {
        subscription?.unsubscribe()
    }
}
