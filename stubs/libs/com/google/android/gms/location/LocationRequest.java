/*
 * Stand-in for Play services' LocationRequest (play-services-location; see LocationServices.java): the
 * priority and interval that util/LocationService sets, read with the smallest displacement by the
 * ReactiveLocationProvider stand-in.
 */
package com.google.android.gms.location;

public class LocationRequest {

    /**
     * These differ from Play services' values (100, 104 and 105).
     */
    public static final int PRIORITY_HIGH_ACCURACY = 1;
    public static final int PRIORITY_LOW_POWER = 2;
    public static final int PRIORITY_NO_POWER = 3;

    private int priority;
    private long interval;
    private float smallestDisplacement;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }
}
