/*
 * Scans barcodes from a live camera preview and hands the first value read to deep-link handling,
 * an external browser or an invalid-code dialog. onBindView finds the views and onAttach builds
 * the detector and camera source. The surface callbacks start and stop the camera, and the
 * detector's processor passes each frame's results to onBarcodeReceived, which posts its work onto
 * the message view. The onBarcodeDetected flag is shared across these steps and ignores further
 * detections until it is cleared again.
 */
package com.elrilix.whitelabel.controller

import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.webkit.URLUtil
import android.widget.TextView
import com.elrilix.whitelabel.MainActivity
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.base.BaseController
import com.elrilix.whitelabel.extensions.showAttentionDialog
import com.elrilix.whitelabel.util.BrowserUtil
import com.elrilix.whitelabel.util.DeepLinkValidator
import com.elrilix.whitelabel.viewmodel.QRCameraViewModel
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import java.io.IOException

class QRCameraController : BaseController<QRCameraViewModel> {
    companion object {
        const val TAG = "QRCameraController"
    }

    fun log(message: String) {
        Log.d(TAG, message)
    }

    constructor(bundle: Bundle) : super(bundle)
    constructor(qrCameraViewModel: QRCameraViewModel) : super(qrCameraViewModel)

    override val layoutResId: Int = R.layout.controller_qr_camera
    override val menuResId: Int = R.menu.qr_scanner

    private var root: View? = null

    /**
     * surfaceView and qrMessage are lateinit, so this binding must run before
     * initialiseDetectorsAndSources or onBarcodeReceived touch them.
     */
    override fun onBindView(view: View) {
        surfaceView = view.findViewById(R.id.surfaceView)
        qrMessage = view.findViewById(R.id.qrMessage)
    }

    /**
     * Sets up the barcode detector and camera source
     */
    override fun onAttach(view: View) {
        log("onAttach")
        super.onAttach(view)
        initialiseDetectorsAndSources()
    }

    /**
     * Releases the camera source
     */
    override fun onDetach(view: View) {
        log("onDetach")
        super.onDetach(view)
        // The surface callback only stops the camera; releasing it here frees the camera source
        // once the view leaves.
        cameraSource?.release()
    }


    private lateinit var surfaceView: SurfaceView
    private var cameraSource: CameraSource? = null
    private lateinit var deepLinkValidator: DeepLinkValidator

    /**
     * Becomes true on the first non-empty detection. It is cleared only by
     * initialiseDetectorsAndSources or by dismissing the invalid-code dialog.
     */
    private var onBarcodeDetected = false

    private lateinit var qrMessage: TextView


    private fun initialiseDetectorsAndSources() {
        log("initialiseDetectorsAndSources")
        // Creates the camera source that feeds the barcode detector; it is started once the surface exists.

        val barcodeDetector = BarcodeDetector.Builder(activity!!)
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build()

        cameraSource = CameraSource.Builder(activity!!, barcodeDetector)
                .setRequestedPreviewSize(1920, 1080)
                .setAutoFocusEnabled(true)
                .build()

        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                log("surfaceCreated")
                try {
                    // A failed start is only logged, so the preview stays empty and no error
                    // reaches the user.
                    cameraSource!!.start(surfaceView.holder)
                } catch (e: IOException) {
                    log("surfaceCreated $e")
                    e.printStackTrace()
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                log("surfaceChanged")
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                log("surfaceDestroyed")
                cameraSource!!.stop()
            }
        })

        // Every batch of detections is forwarded. Filtering of empty or repeated results happens
        // in onBarcodeReceived.
        barcodeDetector.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() {
                log("barcodeDetector release")
            }

            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                val barcodes = detections.detectedItems
                onBarcodeReceived(barcodes)

            }
        })
        // Clearing the flag here means a controller that attaches again starts scanning fresh.
        onBarcodeDetected = false
    }


    private fun onBarcodeReceived(barcode: SparseArray<Barcode>) {
        // The flag is checked and set before the post, so frames arriving while the UI work is
        // queued are dropped.
        if (barcode.size() != 0 && !onBarcodeDetected) {
            onBarcodeDetected = true
            log("on valid BarcodeReceived")
            qrMessage.post {
                qrMessage.removeCallbacks(null)
                qrMessage.setText(barcode.valueAt(0).displayValue)
                // Splitting on "/" and rejoining gives back the same text, except that leading
                // empty segments are lost. For "a/b", the parts a and b rebuild as "a/b". For
                // "/a", the first empty part leaves the builder empty, so no separator is added
                // and the result is "a".
                val parts = barcode.valueAt(0).displayValue.split("/")

                val stringBuilder = StringBuilder()
                parts.forEach {
                    log("on barcode received: $it")
                    if (stringBuilder.isNotEmpty()) {
                        stringBuilder.append("/")
                    }
                    stringBuilder.append(it)
                }

                log("final code: $stringBuilder")
                deepLinkValidator = DeepLinkValidator(activity!!, stringBuilder.toString())
                deepLinkValidator.logData()
                // Only a value that passes both checks goes to the activity's deep-link handling.
                // Anything else falls back to openExternalSource.
                if (deepLinkValidator.isRightHost() && deepLinkValidator.isExternalForm()) {
                    log("final code: used DeepLinkValidator and it is right")
                    (activity as MainActivity).getDeepLinkData(stringBuilder.toString())
                } else {
                    openExternalSource(deepLinkValidator)
                }
            }
        }
    }

    private fun openExternalSource(deepLinkValidator: DeepLinkValidator) {
        log("openExternalSource")
        // On the browser path onBarcodeDetected stays true, so scanning remains paused until the
        // next attach.
        if (URLUtil.isValidUrl(deepLinkValidator.url)) {
            BrowserUtil.openInBrowser(activity!!, deepLinkValidator.url)
        } else {
            showInvalidCode()
        }
    }

    private fun showInvalidCode() {
        log("showInvalidCode")
        // Dismissing the dialog clears the flag, so the next detected code is handled again.
        showAttentionDialog(R.string.invalid_qr) {
            onBarcodeDetected = false
        }
    }
}
