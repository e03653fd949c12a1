/*
 * Stand-in for Play services' fused location provider client (play-services-location; see
 * LocationServices.java). The last location is the newest fix that any enabled provider of Android's
 * LocationManager has cached, handed out through play-services-tasks' real Task.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * A completed task with the newest cached fix, or with null when no provider has one. Fails with
     * SecurityException when location permission is missing.
     */
    public Task<Location> getLastLocation() {
        // The task is already complete on return; the real client's completes later.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(newest);
    }
}
