/*
 * Shows a map where the user either taps a point, whose address is looked up and written into the
 * text field, or types an address. On Done it saves a map snapshot and hands the chosen location
 * to the target controller. Taps and the starting position go through mapClickSubject, which
 * places the marker and fetches an address for the newest point. Done runs a chain of callbacks:
 * storage permission, centring the camera on the marker, camera idle, a second map fetch, tile
 * loading, the snapshot, writing the JPEG, and finally parseAddressAndFinish. The marker,
 * screenShotNeeded and snapshotMap carry state between these callbacks, and the view model gets
 * tags 1, 2 and 3 for the setup, centring and snapshot map requests.
 */
package com.elrilix.whitelabel.controller

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.location.Criteria
import android.location.LocationManager
import android.net.ConnectivityManager
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.view.WindowManager

import androidx.core.app.ActivityCompat

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.base.BaseController
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.setVisible
import com.elrilix.whitelabel.extensions.showDialog
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.viewmodel.LocationPickerViewModel
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding.widget.textChanges

import kotlinx.android.synthetic.main.controller_location_picker.view.*

import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.PublishSubject
import rx.schedulers.Schedulers

/**
 * Acts as its own snapshot, camera-idle, map-ready and map-loaded callback, so the snapshot chain
 * can hand `this` to the map at each step.
 */
class LocationPickerController : BaseController<LocationPickerViewModel>, GoogleMap.SnapshotReadyCallback, GoogleMap.OnCameraIdleListener, OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {

    /**
     * Created in onBindView, so reading it before the view is bound throws for an uninitialised
     * lateinit.
     */
    lateinit var handler: Handler

    override val layoutResId = R.layout.controller_location_picker
    override val menuResId: Int = 0


    /**
     * Holds the map from the snapshot phase so onMapLoaded can call snapshot on it.
     */
    var snapshotMap: GoogleMap? = null
    /**
     * Set only when the camera has been moved to the marker for a snapshot, so a camera-idle event
     * triggers the snapshot step once and other camera moves do not.
     */
    private var screenShotNeeded: Boolean = false


    private fun log(str: String) {
        Log.d(TAG, str)
    }

    /**
     * RETAIN_DETACH keeps the view, and with it the MapView, while the controller is detached.
     */
    constructor (bundle: Bundle) : super(bundle) {
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
    }


    /**
     * The target receives the result in parseAddressAndFinish and must implement
     * LocationPickerListener, or the cast there fails.
     */
    constructor (viewModel: LocationPickerViewModel, target: Controller) : super(viewModel) {
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
        targetController = target
    }


    override fun onBindView(view: View, viewState: Bundle?) {
        super.onBindView(view)
        log("onBindView")
        handler = Handler()

        // MapView needs its lifecycle calls forwarded, starting here and continuing in
        // onSaveViewState, onAttach, onDetach and onDestroyView.
        view.mapView.onCreate(viewState)

        setupMapWithPermission(view)

        // Restores the typed text before subscribing, so the saved value is shown again when the
        // view is rebuilt.
        view.editText.setText(viewModel.enteredAddress.value)
        // Any text that differs from the looked-up tappedAddress counts as a manual edit and drops
        // the marker, so the snapshot step later finishes without an image.
        view.editText.textChanges().map { it.toString() }
                .bindToLifecycle(this).doOnNext { newText ->
                    if (newText != viewModel.tappedAddress) {
                        if (marker != null) {

                            marker?.remove()
                            marker = null
                        }
                    }
                }.bindTo(viewModel.enteredAddress)

        // The Done branch choice matches parseAddressAndFinish. Example: tappedAddress "12 Oak
        // Ave" with empty text uses location and "12 Oak Ave"; text "Main St" uses no LatLng and
        // "Main St".
        view.btnDone.setOnClickListener {
            log("controller onDone click")
            viewModel.startSave()

            val loc: LatLng?
            val address: String?
            if (viewModel.enteredAddress.value.let { it != viewModel.tappedAddress }) {
                if (viewModel.enteredAddress.value?.length.let { it == null || it == 0 }) {
                    loc = viewModel.location
                    address = viewModel.tappedAddress
                } else {
                    loc = null
                    address = viewModel.enteredAddress.value
                }
            } else {
                loc = viewModel.location
                address = viewModel.tappedAddress
            }
            // The snapshot chain starts only when at least one of address or location is present.
            if (address == null && loc == null) {
                showDialog(
                        "No Location Selected",
                        "Please type or select a location before continuing.",
                        "OK"
                )
            } else {
                takeSnapshotWithPermissions()
            }
        }


        // The retry callback also runs when the dialog is dismissed in the last slot. "Continue
        // Without Snapshot" finishes with a null file path.
        viewModel.showSaveCancelRetry.asObservable().bindToLifecycle(this).subscribe { shouldShow ->
            if (shouldShow)
                showDialog("Attention", "Map Snapshot requires cellular or wifi network to be saved properly.",
                        "Retry Saving", { retrySaveClick(view) },
                        "Continue Without Snapshot", { parseAddressAndFinish(null) },
                        { retrySaveClick(view) }
                )
        }

        // Every callback of this dialog only resets the flag to false, so it can be raised again.
        viewModel.showMapCancelRetry.asObservable().bindToLifecycle(this).subscribe{ shouldShow -> if (shouldShow) {
                showDialog("Attention", "Map preview requires network connection. You may enter an address manually at the top of the screen.", "Ok",
                { viewModel.showMapCancelRetry.value = false }, null, null,
                { viewModel.showMapCancelRetry.value = false }
                )
        }

        }


        // flatMap starts one address lookup per point. takeUntil(mapClickSubject) ends a pending
        // lookup as soon as a newer point arrives, so a slow, older result never overwrites the
        // field.
        mapClickSubject
            .bindToLifecycle(this)
            .flatMap({ (first, second) ->

                log("mapClickSubject triggered")
                view.tvLoading.text = resources?.getString(R.string.finding_location)
                view.tvLoading.setVisible(true)
                view.progressBar.setVisible(true)
                val clickLoc = second
                // Only one marker exists at a time: the previous one is removed before the new
                // point is marked.
                marker?.remove()
                marker = first.addMarker(
                        MarkerOptions().position(clickLoc))
                viewModel
                        .fetchAddressString(clickLoc)
                        .subscribeOn(Schedulers.io())
                        .takeUntil(mapClickSubject)
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe{ addressString ->
                                view.progressBar.setVisible(false)
                                view.tvLoading.setVisible(false)
                                view.editText.setText(addressString)
                            }

        // The network check runs after the subscriptions exist, so the view model's noInternet
        // reaction can reach the dialog above.
        viewModel.allowMapCancelRetry = true
        if(!verifyAvailableNetwork(activity!!)) {
            viewModel.noInternet()
        }
    }


    /**
     * With no location yet, the map setup is retried, presumably to obtain one. Otherwise saving
     * restarts through the view model.
     */
    private fun retrySaveClick(view: View) {
        viewModel.showSaveCancelRetry.value = false
        if (viewModel.location == null) {
            setupMapWithPermission(view)
        } else {
            viewModel.startSave()
        }
    }


    /**
     * Picks the result as the Done handler does. It stores the location as the default start
     * point, then reports to the target and pops this controller. A null filename means no
     * snapshot was saved.
     */
    private fun parseAddressAndFinish(filename: String?) {
        log("controller parseAddressAndFinish filename: $filename")
        val loc: LatLng?
        val address: String?
        if (viewModel.enteredAddress.value != viewModel.tappedAddress) {
            if (viewModel.enteredAddress.value?.isEmpty().let { it == null || it }) {
                loc = viewModel.location
                address = viewModel.tappedAddress
            } else {
                loc = null
                address = viewModel.enteredAddress.value
            }
        } else {
            loc = viewModel.location
            address = viewModel.tappedAddress
        }
        if (address == null && loc == null) {
            showDialog(
                    "No Location Selected",
                    "Please type or select a location before continuing.",
                    "OK"
            )
        } else {
            // When only a typed address is chosen (loc null), the fixed default coordinates are
            // written, replacing any earlier stored point.
            activity!!.getSharedPreferences("pref_location", Context.MODE_PRIVATE).edit().apply {
                putFloat("def_lat", loc?.latitude?.toFloat() ?: 41.8781f)
                putFloat("def_long", loc?.longitude?.toFloat() ?: -87.6298f)
                apply()
            }
            // A location without an address is reported as text, for example LatLng(41.5, -87.25)
            // becomes "41.5, -87.25".
            val addressToFinishWith = if (address == null && loc != null) {
                "${loc.latitude}, ${loc.longitude}"
            } else {
                address
            }
            // Stops the view model's timers before leaving, so none fires for a popped controller.
            viewModel.stopAllTimers()
            (targetController as LocationPickerListener).onLocationPicked(loc, addressToFinishWith, filename)
            router.popController(this)
        }
    }

    /**
     * The keyboard pans the window while this screen is entering, so the map is not squashed.
     * Leaving restores resize mode.
     */
    override fun onChangeStarted(changeHandler: ControllerChangeHandler, changeType: ControllerChangeType) {
        if (changeType.isEnter) {
            activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        } else {
            activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        super.onChangeStarted(changeHandler, changeType)
    }

    override fun onSaveViewState(view: View, outState: Bundle) {
        super.onSaveViewState(view, outState)
        view.mapView.onSaveInstanceState(outState)
    }


    override fun onAttach(view: View) {
        super.onAttach(view)
        view.mapView.onResume()
    }


    override fun onDetach(view: View) {
        super.onDetach(view)
        view.mapView.onPause()
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        view.mapView.onDestroy()
    }

    /**
     * Set by the map-click stream and cleared by manual edits. Its position decides whether a
     * snapshot is taken.
     */
    private var marker: Marker? = null


    /**
     * The map is set up only if fine or coarse location is granted. If both are denied, permission
     * is requested, and onRequestPermissionsResult calls back here.
     */
    private fun setupMapWithPermission(view: View = this.view!!) {

        log("controller setupMapWithPermission")
        val permissionCheck1 = ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION)
        val permissionCheck2 = ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_COARSE_LOCATION)

        // Below API M with both permissions denied, nothing happens, because the runtime request
        // API is not used there.
        if (permissionCheck1 != PackageManager.PERMISSION_GRANTED && permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val perms: Array<String> = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                // previously denied check
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // With no rationale to show, permission is requested directly. Otherwise the
                    // Snackbar asks first, and its OK action repeats the request.
                    requestPermissions(perms, REQUEST_PERMISSION_FINE_LOCATION)
                } else {
                    Snackbar.make(view, "Could not access location", Snackbar.LENGTH_INDEFINITE)
                            .setAction(android.R.string.ok) { requestPermissions(perms, REQUEST_PERMISSION_FINE_LOCATION) }
                            .show()
                }
            }
        } else {
            // Tag 1 marks the initial map request. onMapReady(1), startLoading(1) and
            // stopLoading(1) pair with it.
            viewModel.onMapPreparing(1)
            view.mapView.getMapAsync { googleMap ->
                viewModel.onMapReady(1)
                googleMap.uiSettings.isCompassEnabled =
                        true
                googleMap.uiSettings.isMyLocationButtonEnabled =
                        true
                googleMap.isMyLocationEnabled = true

                val locationManager = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val criteria = Criteria()

                // enabledOnly is false, so a disabled provider may be chosen. Its last-known
                // location can then be null, and the stored default is used instead.
                val bestProvider =
                        locationManager.getBestProvider(criteria, false)!!
                val location = locationManager.getLastKnownLocation(bestProvider)

                // Falls back to the last point saved by parseAddressAndFinish, or to the fixed
                // defaults when none was saved.
                val prefs = activity!!.getSharedPreferences("pref_location", Context.MODE_PRIVATE)
                val defLat =
                        prefs.getFloat("def_lat", 41.8781f)
                val defLong =
                        prefs.getFloat("def_long", -87.6298f)

                val latLng = LatLng(location?.latitude ?: defLat.toDouble(), location?.longitude
                        ?: defLong.toDouble())
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
                // Feeds the start position through the same stream as a tap, so a marker and an
                // address lookup exist before any user input.
                mapClickSubject.onNext(Pair(googleMap, latLng))

                googleMap.setOnMapClickListener { latLng1 ->
                    mapClickSubject.onNext(Pair(googleMap, latLng1))
                }

                viewModel.startLoading(1)
                googleMap.setOnMapLoadedCallback {
                    viewModel.stopLoading(1)
                }
            }
        }
    }

    /**
     * Initialised with the controller rather than in onBindView, so it exists before onBindView
     * subscribes to it.
     */
    private val mapClickSubject = PublishSubject<Pair<GoogleMap, LatLng>>()

    /**
     * Request codes 5 and 6 route each result back to the step that asked for it. Any other code
     * goes to the base class.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        log("controller onRequestPermissionsResult")
        if (requestCode == REQUEST_PERMISSION_FINE_LOCATION) {
            // Either fine or coarse location suffices, so a grant of either one restarts
            // setup from here.
            if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
                setupMapWithPermission()
            }
        } else if (requestCode == REQUEST_PERMISSION_STORAGE) {
            // Only the first entry is checked, since only one storage permission is requested.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takeSnapshotWithPermissions()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }


    /**
     * A null bitmap returns here without calling parseAddressAndFinish, so the screen stays open.
     */
    override fun onSnapshotReady(bitmap: Bitmap?) {
        log("controller onSnapshotReady")

        if (bitmap == null)
            return

        // The file is named JPEG_ plus a yyyyMMdd_HHmmss timestamp in Locale.US digits, under the
        // app's external Pictures directory.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        var output: OutputStream
        var filePath: String? = null
        try {
            filePath = "${applicationContext!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)}/JPEG_$timeStamp.jpg"
            output = FileOutputStream(filePath)

            // Quality 70 on JPEG's 0–100 scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, output)

            output.flush()
            output.close()
        } catch (e: FileNotFoundException) {
            log("ImageCapture FileNotFoundException")
            log("ImageCapture${e.message}")
            filePath = null
        } catch (e: IOException) {
            log("ImageCapture IOException")
            log("ImageCapture${e.message}")
            filePath = null
        }

        // A failed write sets filePath to null, so the location is still returned but without a
        // snapshot.
        parseAddressAndFinish(filePath)
    }


    /**
     * Below API 33 the storage permission must be granted first, and a granted result calls back
     * here. From API 33, or with the permission granted, the camera step runs at once.
     */
    private fun takeSnapshotWithPermissions(view: View = this.view!!) {
        log("controller takeSnapshotWithPermissions")
        val permissionCheck = ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // From API 33 the snapshot goes to the app's own files without the storage permission,
        // which such devices no longer grant.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val perms: Array<String> = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                // previously denied check
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestPermissions(perms, REQUEST_PERMISSION_STORAGE)
                } else {
                    Snackbar.make(view, "Could not access storage", Snackbar.LENGTH_INDEFINITE)
                            .setAction(android.R.string.ok) { requestPermissions(perms, REQUEST_PERMISSION_STORAGE) }
                            .show()
                }
            }
        } else {
            centerCameraToMarkerAndZoom()
        }
    }

    /**
     * Without location permission, or without a network, it finishes with no snapshot. Otherwise
     * it hides the map controls, registers itself for camera idle and moves the camera to the
     * marker, so onCameraIdle continues the chain.
     */
    private fun centerCameraToMarkerAndZoom(view: View = this.view!!) {
        log("controller centerCameraToMarkerAndZoom")
        val permissionCheck1 = ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION)
        val permissionCheck2 = ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_COARSE_LOCATION)

        if (permissionCheck1 != PackageManager.PERMISSION_GRANTED && permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
            parseAddressAndFinish(null)
        } else {
            if(verifyAvailableNetwork(activity!!)) {
                view.tvLoading.text = resources?.getString(R.string.saving_snapshot)
                view.tvLoading.setVisible(true)
                view.progressBar.setVisible(true)

                // Tag 2 marks the centring request.
                viewModel.onMapPreparing(2)
                view.mapView.getMapAsync { googleMap ->
                    viewModel.onMapReady(2)
                    googleMap.uiSettings.isCompassEnabled = false
                    googleMap.uiSettings.isMyLocationButtonEnabled = false
                    googleMap.isMyLocationEnabled = false
                    googleMap.setOnCameraIdleListener(this)

                    // With no marker there is nothing to photograph, so it undoes the loading
                    // state and the idle listener and finishes with a null path.
                    marker?.position?.let {
                        screenShotNeeded = true
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(it, 15f))

                    } ?: run {
                        view.progressBar.setVisible(false)
                        view.tvLoading.setVisible(false)
                        screenShotNeeded = false
                        googleMap.setOnCameraIdleListener(null)
                        parseAddressAndFinish(null)
                    }

                    viewModel.startLoading(2)
                    googleMap.setOnMapLoadedCallback {
                        viewModel.stopLoading(2)
                    }
                }
            } else {
                screenShotNeeded = false
                parseAddressAndFinish(null)
            }
        }
    }


    /**
     * Implemented by the target controller. location is null when a typed address was chosen, and
     * filepath is null when no snapshot was saved.
     */
    interface LocationPickerListener {
        fun onLocationPicked(location: LatLng?, address: String?, filepath: String?)
    }

    /**
     * The flag is cleared before the next step, so later camera moves do not start a second
     * snapshot.
     */
    override fun onCameraIdle() {
        log("controller onCameraIdle")
        if (screenShotNeeded) {
            screenShotNeeded = false
            viewModel.onMapPreparing(3)
            view?.mapView?.getMapAsync(this)
        }
    }

    /**
     * Tag 3 marks the snapshot request. Clearing both listeners first stops earlier registrations
     * from firing again. Only with a network does it wait for tiles to load before taking the
     * snapshot.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        log("controller onMapReady")
        viewModel.onMapReady(3)
        snapshotMap = googleMap
        googleMap?.setOnCameraIdleListener(null)
        snapshotMap?.setOnMapLoadedCallback(null)
        if(verifyAvailableNetwork(activity!!)) {
            viewModel.startLoading(3)
            snapshotMap?.setOnMapLoadedCallback(this)
        } else {
            parseAddressAndFinish(null)
        }
    }

    /**
     * The load callback is removed before snapshot so a later tile load cannot take a second
     * snapshot. onSnapshotReady then writes the file and finishes.
     */
    override fun onMapLoaded() {
        log("controller onMapLoaded")
        viewModel.stopLoading(3)
        view?.tvLoading?.setVisible(false)
        view?.progressBar?.setVisible(false)
        snapshotMap?.setOnMapLoadedCallback(null)
        snapshotMap?.snapshot(this)
        viewModel.mapLoaded()
    }

    /**
     * Returns false when there is no active network, or when the active network is not connected.
     */
    private fun verifyAvailableNetwork(activity:Activity):Boolean{
        val connectivityManager=activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo=connectivityManager.activeNetworkInfo
        return networkInfo!=null && networkInfo.isConnected
    }


    /**
     * The request codes only need to differ from each other and from those used elsewhere in this
     * controller.
     */
    companion object {
        const val TAG = "LocationPickerView"
        const val REQUEST_PERMISSION_FINE_LOCATION = 5
        const val REQUEST_PERMISSION_STORAGE = 6
    }

}
