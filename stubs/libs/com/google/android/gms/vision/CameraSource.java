/*
 * Stand-in for Mobile Vision's CameraSource (com.google.android.gms:play-services-vision, deliberately not on
 * the classpath: it drives a device camera). There is no camera here: the frames are what a host or test
 * hands over. CameraSource.scan(new Barcode(Barcode.QR_CODE, "text")) gives the barcodes, as one frame, to
 * the detector of every camera source that is started (start(holder) called, not yet stopped or released)
 * and returns how many got them. The app starts its source from its SurfaceView's surfaceCreated callback;
 * under Robolectric a test fires that through the SurfaceView shadow's fake holder callbacks.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraSource {

    private static final List<CameraSource> started = new CopyOnWriteArrayList<>();

    private final Detector<?> detector;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    /** Starts handing frames to the detector; the preview would show in the holder's surface. */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        // The holder is unused and no camera permission is checked, unlike the real source, which
        // opens the device camera.
        if (!started.contains(this)) {
            started.add(this);
        }
        return this;
    }

    public void stop() {
        started.remove(this);
    }

    /** Stops, and releases the detector. */
    public void release() {
        stop();
        detector.release();
    }

    /** Gives the barcodes, as one frame, to every started source whose detector reads barcodes. */
    public static int scan(Barcode... barcodes) {
        int reached = 0;
        for (CameraSource source : started) {
            if (source.detector instanceof BarcodeDetector) {
                ((BarcodeDetector) source.detector).receiveBarcodes(barcodes);
                reached++;
            }
        }
        return reached;
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        /** The stand-in shows no preview, so the size is not used. */
        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        /** The stand-in has no lens to focus. */
        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
