/*
 * Stand-in for Google Maps' Marker (see LatLng.java for why): a marker placed on a GoogleMap stand-in.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    /** What a marker tells its map when it is removed. */
    public interface Owner {
        void removeMarker(Marker marker);
    }

    private final Owner owner;
    private final LatLng position;

    /** Made by GoogleMap.addMarker. */
    public Marker(Owner owner, LatLng position) {
        this.owner = owner;
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    /** Takes the marker off its map. */
    public void remove() {
        owner.removeMarker(this);
    }
}
