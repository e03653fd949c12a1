/*
 * Stand-in for Mobile Vision's Barcode (see Detector.java for why): one scanned code. Hosts and tests make
 * one with new Barcode(Barcode.QR_CODE, "text") and hand it to CameraSource.scan.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {

    /** For BarcodeDetector.Builder.setBarcodeFormats: every format. */
    public static final int ALL_FORMATS = 0;
    public static final int QR_CODE = 256;

    /** The code's format, e.g. {@link #QR_CODE}. */
    public final int format;
    /** The code's value as text. */
    public final String displayValue;

    /**
     * The real class also carries rawValue.
     */
    public Barcode(int format, String displayValue) {
        this.format = format;
        this.displayValue = displayValue;
    }
}
