/*
 * Stand-in for Mobile Vision's BarcodeDetector (see Detector.java for why): passes on the barcodes of the
 * requested formats among those a CameraSource stand-in is handed (see CameraSource.scan).
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

public final class BarcodeDetector extends Detector<Barcode> {

    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    /** Delivers the barcodes of this detector's formats as one frame's detections. */
    public void receiveBarcodes(Barcode... barcodes) {
        SparseArray<Barcode> items = new SparseArray<>();
        for (Barcode barcode : barcodes) {
            if (formats == Barcode.ALL_FORMATS || (barcode.format & formats) != 0) {
                items.append(items.size(), barcode);
            }
        }
        deliver(items);
    }

    public static class Builder {
        private int formats = Barcode.ALL_FORMATS;

        /**
         * Context is ignored in this stub; the library's Builder keeps it.
         */
        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
