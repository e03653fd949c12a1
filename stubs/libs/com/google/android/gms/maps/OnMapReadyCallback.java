/*
 * Stand-in for Google Maps' OnMapReadyCallback (see MapView.java for why).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
