/*
 * Stand-in for Google Maps' GoogleMap (see MapView.java for why): the map behind a MapView stand-in. It keeps
 * the camera (target and zoom) and the markers, and calls the app's listeners as the real map would: the
 * camera-idle listener after each camera move, the map-loaded callback once after it is set (there are no
 * tiles to wait for), the map-click listener when the view is tapped, and the snapshot callback with a
 * Bitmap of the view. Callbacks run on the main thread, posted like the real map's.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap implements Marker.Owner {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private static final String KEY_CAMERA = "com.google.android.gms.maps.GoogleMap.camera";
    /** Width in dp of the whole world at zoom 0, as with 256 dp map tiles. */
    private static final double WORLD_DP = 256.0;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private LatLng target = new LatLng(0.0, 0.0);
    private float zoom = 2f;
    private boolean myLocationEnabled;
    private OnMapClickListener mapClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMapLoadedCallback mapLoadedCallback;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * The real map throws SecurityException here without location permission; this one only
     * records the flag.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** Moves the camera at once, then reports the camera idle. */
    public void moveCamera(CameraUpdate update) {
        target = update.target;
        if (update.zoom != null) {
            zoom = update.zoom;
        }
        view.invalidate();
        view.runLater(() -> {
            OnCameraIdleListener listener = cameraIdleListener;
            if (listener != null) {
                listener.onCameraIdle();
            }
        });
    }

    /** The stand-in does not animate: same as {@link #moveCamera}. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options.getPosition());
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    @Override
    public void removeMarker(Marker marker) {
        if (markers.remove(marker)) {
            view.invalidate();
        }
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
        view.invalidate();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    /** The callback is called once, on a later main-thread turn, unless replaced or cleared before then. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (callback != null) {
            view.runLater(() -> {
                if (mapLoadedCallback == callback) {
                    mapLoadedCallback = null;
                    callback.onMapLoaded();
                }
            });
        }
    }

    /** Hands the callback a bitmap of what the map view currently shows. */
    public void snapshot(final SnapshotReadyCallback callback) {
        view.runLater(() -> {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            callback.onSnapshotReady(bitmap);
        });
    }

    //region Used by MapView

    List<Marker> markers() {
        return markers;
    }

    /** Degrees per pixel at the current zoom: a linear (equirectangular) projection around the camera target. */
    private double degreesPerPixel() {
        // The real map projects with Web Mercator, so away from the equator points land elsewhere
        // than on it.
        return 360.0 / (WORLD_DP * view.getResources().getDisplayMetrics().density * Math.pow(2.0, zoom));
    }

    /** The point under view pixel (x, y). */
    LatLng fromScreen(float x, float y) {
        double scale = degreesPerPixel();
        return new LatLng(target.latitude - (y - view.getHeight() / 2f) * scale,
                target.longitude + (x - view.getWidth() / 2f) * scale);
    }

    /** The view pixel of a point, as {x, y}. */
    float[] toScreen(LatLng latLng) {
        double scale = degreesPerPixel();
        double dLng = latLng.longitude - target.longitude;
        if (dLng >= 180.0) dLng -= 360.0;
        if (dLng < -180.0) dLng += 360.0;
        return new float[] {
                (float) (view.getWidth() / 2f + dLng / scale),
                (float) (view.getHeight() / 2f - (latLng.latitude - target.latitude) / scale)
        };
    }

    void click(float x, float y) {
        OnMapClickListener listener = mapClickListener;
        if (listener != null) {
            listener.onMapClick(fromScreen(x, y));
        }
    }

    void saveCamera(Bundle outState) {
        outState.putDoubleArray(KEY_CAMERA, new double[] {target.latitude, target.longitude, zoom});
    }

    void restoreCamera(Bundle savedState) {
        double[] camera = savedState.getDoubleArray(KEY_CAMERA);
        if (camera != null) {
            target = new LatLng(camera[0], camera[1]);
            zoom = (float) camera[2];
        }
    }

    //endregion
}
