/*
 * Stand-in for Google Maps' MapView (com.google.android.gms:play-services-maps is deliberately not on the
 * classpath: map tiles need Google's servers and Play services on a device). A plain View that paints a flat
 * background with the markers as dots, and hands getMapAsync callers a GoogleMap stand-in (see GoogleMap.java).
 * A tap on the view (or a test's MotionEvent DOWN/UP pair) fires the map-click listener with the point under
 * the tap, by a linear projection around the camera target. The lifecycle calls the app forwards are kept:
 * onCreate restores and onSaveInstanceState saves the camera, onDestroy drops pending callbacks;
 * onResume/onPause have nothing to start or stop here.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.Marker;

/**
 * The real MapView is a FrameLayout; this is a plain View, so it holds no children.
 */
public class MapView extends View {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GoogleMap map = new GoogleMap(this);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX;
    private float downY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        markerPaint.setColor(Color.RED);
        setClickable(true);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            map.restoreCamera(savedInstanceState);
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }

    public void onSaveInstanceState(Bundle outState) {
        map.saveCamera(outState);
    }

    /** Hands the map to the callback on a later main-thread turn. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        runLater(() -> callback.onMapReady(map));
    }

    /** Queues a map callback on the main thread, whether or not the view is attached; onDestroy drops it. */
    void runLater(Runnable callback) {
        handler.post(callback);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                    performClick();
                    map.click(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(0xE8, 0xEC, 0xE0));
        float radius = 8f * getResources().getDisplayMetrics().density;
        for (Marker marker : map.markers()) {
            float[] point = map.toScreen(marker.getPosition());
            canvas.drawCircle(point[0], point[1], radius, markerPaint);
        }
    }
}
