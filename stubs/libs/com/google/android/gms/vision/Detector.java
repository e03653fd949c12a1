/*
 * Stand-in for Mobile Vision's Detector (com.google.android.gms:play-services-vision, deliberately not on the
 * classpath: detection runs in Play services on a device). A detector hands what a CameraSource stand-in
 * finds to the app's Processor; see CameraSource.java for how a host or test feeds it.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    /** Receives what the detector found, frame by frame. */
    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    /** What was found in one frame, keyed by item id. */
    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }

    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Releases the processor; the detector delivers nothing after this. */
    public void release() {
        Processor<T> released = processor;
        processor = null;
        if (released != null) {
            released.release();
        }
    }

    /** Hands one frame's detections to the processor, if there is one. */
    protected void deliver(SparseArray<T> items) {
        Processor<T> current = processor;
        if (current != null) {
            current.receiveDetections(new Detections<>(items));
        }
    }
}
