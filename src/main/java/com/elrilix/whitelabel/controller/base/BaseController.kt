/*
 * Base screen controller for a Conductor navigation stack that pairs each controller with a
 * ViewModel, which drives the toolbar title and subtitle, outside activity launches and up
 * navigation. Lifecycle callbacks are forwarded to the view model in a fixed order: onViewCreate
 * on bind, onActivated and onDeactivated on attach and detach, then onViewDestroy and onDestroy.
 * The view model's state is saved and restored under a single bundle key. Options menu items push
 * the QR scanner or offline sync screen, or pop to the root screen. Camera and notification
 * permission requests are sent from here, and their results are routed by request code.
 */
package com.elrilix.whitelabel.controller.base

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.App
import com.elrilix.whitelabel.MainActivity
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.QRCameraController
import com.elrilix.whitelabel.controller.SupportController
import com.elrilix.whitelabel.controller.offline_sync.OfflineSyncController
import com.elrilix.whitelabel.extensions.showDialog
import com.elrilix.whitelabel.extensions.toAndroidBundle
import com.elrilix.whitelabel.extensions.toJvmBundle
import com.elrilix.whitelabel.extensions.toViewModel
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.viewmodel.QRCameraViewModel
import com.elrilix.whitelabel.viewmodel.SupportViewModel
import com.elrilix.whitelabel.viewmodel.ViewModel
import com.elrilix.whitelabel.viewmodel.offline_sync.OfflineSyncViewModel
import java.util.Locale

abstract class BaseController<VM : ViewModel> : RefWatchingController {
    /**
     * Assigned once in the constructor. It is either passed in or rebuilt from the arguments
     * bundle, so a controller recreated from its bundle alone still gets a view model.
     */
    val viewModel: VM

    /**
     * Menu resource inflated into the options menu; 0 means the controller has no menu (see
     * onCreateWithActivity).
     */
    abstract val menuResId: Int

    /**
     * When false, the app bar is hidden every time this controller attaches (see onAttach).
     */
    open val usesAppbar = true

    constructor(bundle: Bundle) : this(null, bundle)

    constructor(viewModel: VM?, bundle: Bundle) :
        super(bundle) {
        // With no view model given, the Android bundle is converted to the JVM bundle form and
        // turned back into a view model.
        this.viewModel = viewModel ?: bundle.toJvmBundle().toViewModel()
    }

    /**
     * Stores the view model's own bundle as the controller arguments, so the bundle-only
     * constructor can rebuild an equivalent view model later.
     */
    constructor(viewModel: VM) : this(viewModel, viewModel.bundle.toAndroidBundle())

    fun getCurrentOrientation(): Int {
        // Throws if called while the controller has no resources, that is, before it is attached
        // to an activity.
        return resources!!.configuration.orientation
    }

    override fun onBindView(view: View) {
        super.onBindView(view)

        // Called on each view binding; onDestroyView makes the matching onViewDestroy call.
        viewModel.onViewCreate()

        // Each intent the view model emits is started as an activity. Any exception, such as no
        // app being able to handle it, is turned into a dialog using the error title and message
        // carried by the same message.
        bindToLifecycle(provider = this, from = viewModel.intents).subscribe { intentMessage ->
            try {
                startActivity(intentMessage.intent)
            } catch (e: Exception) {
                showDialog(
                    title = intentMessage.titleForError,
                    message = intentMessage.messageForError,
                    positiveButtonText = "OK"
                )
            }
        }

        bindToLifecycle(provider = this, from = viewModel.titleVariable.asObservable()).subscribe {
            // Empty titles are ignored, so emitting "" leaves the current toolbar title in place
            // rather than clearing it.
            if (it.isNotEmpty()) {
                setTitlePosition()
                if (viewModel.isTitleUpperCase.value) {
                    setTitle(it.uppercase(Locale.getDefault()))
                } else {
                    setTitle(it)
                }
            }
        }

        bindToLifecycle(provider = this, from = viewModel.subTitleVariable.asObservable()).subscribe {
            if (it.isNotEmpty()) {
                setTitlePosition()
                setSubTitle(it)
            }
        }

        // observeForever is not tied to a lifecycle, so this observer stays active until
        // onDestroyView removes it.
        viewModel.navigateUpAction.observeForever(navigateUpObserver)
    }

    /**
     * Alignment is reapplied from the view model flags before each title or subtitle change, so
     * flag changes take effect on the next text update.
     */
    private fun setTitlePosition() {
        toolbar?.setTitleCentered(viewModel.isTitleCentered.value)
        toolbar?.setSubtitleCentered(viewModel.isSubTitleCentered.value)
    }

    private fun setTitle(title: String) {
        val text = if (viewModel.isTitleUpperCase.value) {
            SpannableStringBuilder(title.uppercase(Locale.getDefault()))
        } else {
            SpannableStringBuilder(title)
        }
        // Bolds the text from 0 to the length of the title passed in.
        text.setSpan(
            StyleSpan(Typeface.BOLD),
            0, title.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        toolbar?.title = text
    }


    private fun setSubTitle(title: String) {
        val text = if (viewModel.isSubTitleUpperCase.value) {
            SpannableStringBuilder(title.uppercase(Locale.getDefault()))
        } else {
            SpannableStringBuilder(title)
        }
        // The subtitle gets a NORMAL style span over the same range, so it is not shown in bold.
        text.setSpan(
            StyleSpan(Typeface.NORMAL),
            0, title.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        toolbar?.subtitle = text
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        viewModel.onActivated()

        // Skips toolbar setup when the controller attaches while already being destroyed.
        if (!isBeingDestroyed) {
            if (usesAppbar) {
                appbar?.show()
            } else {
                appbar?.hide()
            }
            setTitlePosition()
            // Falls back to the view model's static title, then to "", when the title stream has
            // no value yet. For example, titleVariable "" with title null shows an empty title.
            setTitle(if (viewModel.titleVariable.value.isEmpty()) viewModel.title ?: "" else viewModel.titleVariable.value)
            setSubTitle(viewModel.subTitleVariable.value)
        }
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        // Paired with onActivated in onAttach.
        viewModel.onDeactivated()
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)

        // Removes the same lazily created observer instance that onBindView added.
        viewModel.navigateUpAction.removeObserver(navigateUpObserver)
        viewModel.onViewDestroy()
    }

    override fun onDestroy() {
        super.onDestroy()

        viewModel.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.apply {
            // Stores the view model's state under KEY_VIEW_MODEL_STATE, which
            // onRestoreInstanceState reads back.
            putBundle(
                KEY_VIEW_MODEL_STATE,
                viewModel.saveState().toAndroidBundle()
            )
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // The !! requires a bundle written by onSaveInstanceState; a saved state without this key
        // throws here.
        val bundle = savedInstanceState.getBundle(KEY_VIEW_MODEL_STATE)!!
        viewModel.restoreState(bundle.toJvmBundle())
    }

    override fun onChangeStarted(
        changeHandler: ControllerChangeHandler,
        changeType: ControllerChangeType
    ) {
        super.onChangeStarted(changeHandler, changeType)

        // Hides this controller's menu items while it is leaving, so only the incoming
        // controller's items show during the transition.
        setOptionsMenuHidden(!changeType.isEnter)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(menuResId, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // R.id.home pops to the root screen, while the platform android.R.id.home item opens the
        // offline sync manager.
        return when (item.itemId) {
            R.id.qr_code -> {
                launchQRCode()
                true
            }
            R.id.home -> {
                goHome()
                true
            }
            android.R.id.home -> {
                launchOfflineSyncManager()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun launchQRCode() {
        // Opens the camera only if both permissions checked in checkPermissions are already
        // granted; otherwise it first explains the request in a dialog. The analytics event is
        // logged on either path.
        if (!checkPermissions()) {
            showAskQRPermissionsDialog()
        } else {
            openQrCamera()
        }
        (activity?.application as? App)?.analytics?.eventTapQRCodeScanner()
    }

    private fun showAskQRPermissionsDialog() {
        val alertDialog = AlertDialog.Builder(activity!!)
        alertDialog.setTitle(R.string.camera_dialog_title)
        alertDialog.setMessage(R.string.camera_dialog_message)
        alertDialog.setPositiveButton(R.string.ok) { dialog, _ ->
            dialog.cancel()
            // The system permission request is sent only after the user confirms the dialog;
            // Cancel just closes it.
            setPermissions()
        }
        alertDialog.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
        alertDialog.create().show()
    }

    fun setAppBarColor(color: Int?) {
        // A null color restores the theme's colorPrimary.
        if (color != null) {
            toolbar?.background = ColorDrawable(color)
        } else {
            toolbar?.background =
                ColorDrawable(resources!!.getColor(R.color.colorPrimary))
        }
    }

    fun launchSupport() {
        val supportController = SupportController(SupportViewModel.create())
        router.pushController(
            RouterTransaction
                .with(supportController)
                .pushChangeHandler(FadeChangeHandler())
                .popChangeHandler(FadeChangeHandler())
        )
    }

    fun goHome() {
        // Returns to the first controller on the stack with a fade, discarding everything above
        // it.
        router.popToRoot(FadeChangeHandler())
        (activity?.application as? App)?.analytics?.eventTapHome()
    }

    private fun launchOfflineSyncManager() {
        val offlineSyncController = OfflineSyncController(OfflineSyncViewModel.create())
        router.pushController(
            RouterTransaction
                .with(offlineSyncController)
                .pushChangeHandler(FadeChangeHandler())
                .popChangeHandler(FadeChangeHandler())
        )
        (activity?.application as? App)?.analytics?.eventTapSyncManager()
    }

    override fun onCreateWithActivity() {
        super.onCreateWithActivity()
        // The menu is enabled only when a resource id is set, so onCreateOptionsMenu never
        // inflates id 0.
        setHasOptionsMenu(menuResId != 0)
    }

    private fun checkPermissions(): Boolean {
        // Both storage write and camera access must be granted for this to return true.
        return ContextCompat.checkSelfPermission(
            applicationContext!!,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                applicationContext!!,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
    }

    private fun setPermissions() {
        requestPermissions(
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
            REQUEST_CAMERA_PERMISSION
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_CAMERA_PERMISSION -> {
                // grantResults is read at the same index as permissions. The camera opens as soon
                // as the CAMERA entry is granted, whatever the storage result.
                for ((index, permission) in permissions.withIndex()) {
                    val grantResult = grantResults[index]
                    if (permission == Manifest.permission.CAMERA && grantResult == PackageManager.PERMISSION_GRANTED) {
                        openQrCamera()
                    }
                }
            }
            REQUEST_CODE_POST_NOTIFICATIONS -> {
                for ((index, permission) in permissions.withIndex()) {
                    val grantResult = grantResults[index]
                    if (permission == Manifest.permission.POST_NOTIFICATIONS && grantResult == PackageManager.PERMISSION_GRANTED) {
                    }
                }
            }
        }
    }

    fun launchRequestPostNotificationsPermission() {
        // Below API 33 this does nothing, because notification posting is not a runtime permission
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isPostNotificationsPermissionGranted()) {
            requestPostNotificationsPermission()
        }
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private fun isPostNotificationsPermissionGranted(): Boolean {
        return ContextCompat.checkSelfPermission(
            applicationContext!!,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private fun requestPostNotificationsPermission() {
        requestPermissions(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQUEST_CODE_POST_NOTIFICATIONS
        )
    }

    private fun openQrCamera() {
        // Pushes the scanner only when hosted by MainActivity; any other host or a detached
        // controller makes this a no-op.
        if (activity != null && activity is MainActivity) {
            val qrCameraController = QRCameraController(QRCameraViewModel.create())
            router.pushController(
                RouterTransaction.with(qrCameraController)
                    .pushChangeHandler(HorizontalChangeHandler())
                    .popChangeHandler(HorizontalChangeHandler())
            )
        }
    }

    companion object {
        /**
         * Request codes that let onRequestPermissionsResult tell the camera and notification
         * results apart.
         */
        const val REQUEST_CODE_POST_NOTIFICATIONS = 21232
        const val REQUEST_CAMERA_PERMISSION = 152
        const val KEY_VIEW_MODEL_STATE = "BaseController.ViewModelState"
    }

    /**
     * Lazy, so onBindView and onDestroyView share one instance, which removeObserver needs to find
     * it.
     */
    private val navigateUpObserver by lazy {
        Observer<Unit> {
            router?.popCurrentController()
        }
    }
}
