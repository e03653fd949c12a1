/*
 * Stand-in for Google Play services' location API (com.google.android.gms:play-services-location): a device
 * without Play services never answers its fused provider. Only what the app calls: the fused provider client
 * (see FusedLocationProviderClient.java) and LocationRequest.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
