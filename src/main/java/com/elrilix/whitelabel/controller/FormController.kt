/*
 * Runs a form-filling screen: it binds a FormViewModel's visible field list to a RecyclerView, and
 * its inner FormAdapter builds one row holder per field type. Results from the signature, sketch,
 * image, file and location pickers are routed back into the view model by a remembered row index,
 * so each callback expects rowListener to already hold the target row. Focus changes and view
 * teardown persist the edited row through the view model. Leaving by back or menu runs a
 * required-field check that either rewrites the router backstack or shows a dialog and scrolls
 * toward the first invalid field. File downloads pass an online-or-cached check, a
 * storage-permission step below TIRAMISU, and a reactive command whose progress and errors appear
 * as dialogs.
 */
package com.elrilix.whitelabel.controller

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.pm.PackageManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.draw.DrawController
import com.elrilix.whitelabel.controller.form.AddressViewHolder
import com.elrilix.whitelabel.controller.form.BottomButtonsViewHolder
import com.elrilix.whitelabel.controller.form.CurrencyViewHolder
import com.elrilix.whitelabel.controller.form.DimensionViewHolder
import com.elrilix.whitelabel.controller.form.DividerViewHolder
import com.elrilix.whitelabel.controller.form.ExternalPickerViewHolder
import com.elrilix.whitelabel.controller.form.FieldBackedViewHolder
import com.elrilix.whitelabel.controller.form.FileAttachmentsViewHolder
import com.elrilix.whitelabel.controller.form.FormViewHolder
import com.elrilix.whitelabel.controller.form.HeaderViewHolder
import com.elrilix.whitelabel.controller.form.ImageReferenceViewHolder
import com.elrilix.whitelabel.controller.form.MassViewHolder
import com.elrilix.whitelabel.controller.form.MultipleOptionsViewHolder
import com.elrilix.whitelabel.controller.form.NestedOptionsViewHolder
import com.elrilix.whitelabel.controller.form.NumberViewHolder
import com.elrilix.whitelabel.controller.form.OptionsViewHolder
import com.elrilix.whitelabel.controller.form.PhotosViewHolder
import com.elrilix.whitelabel.controller.form.QuestionGroupViewHolder
import com.elrilix.whitelabel.controller.form.RadioButtonViewHolder
import com.elrilix.whitelabel.controller.form.ReportTitleViewHolder
import com.elrilix.whitelabel.controller.form.SignatureViewHolder
import com.elrilix.whitelabel.controller.form.SketchViewHolder
import com.elrilix.whitelabel.controller.form.TemperatureViewHolder
import com.elrilix.whitelabel.controller.form.TextViewHolder
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.hideKeyboard
import com.elrilix.whitelabel.extensions.showCustomDialogWithIcon
import com.elrilix.whitelabel.extensions.showDialog
import com.elrilix.whitelabel.extensions.showErrorDialog
import com.elrilix.whitelabel.model.User
import com.elrilix.whitelabel.util.Variable
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.viewmodel.FormListViewModel
import com.elrilix.whitelabel.viewmodel.FormViewModel
import com.elrilix.whitelabel.viewmodel.ReportListViewModel
import com.elrilix.whitelabel.viewmodel.form.FormFieldViewModel
import com.elrilix.whitelabel.viewmodel.form.FormFieldViewModel.ViewType
import com.elrilix.whitelabel.viewmodel.form.HeaderFormFieldViewModel
import com.github.pwittchen.reactivenetwork.library.Connectivity
import com.github.pwittchen.reactivenetwork.library.ReactiveNetwork
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.snackbar.Snackbar
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class FormController : MediaPickingController<FormViewModel>, DrawController.DrawCompleteListener,
    LocationPickerController.LocationPickerListener {

    companion object {
        /**
         * Request code for the storage permission, kept apart from the location request code 1
         * used in onAttach so that onRequestPermissionsResult can tell the two flows apart.
         */
        const val REQUEST_PERMISSION_WRITE_EXTERNAL = 72631
        val KEY_TAG = "FormController"
        /**
         * Bundle key under which rowListener survives instance-state saving, so a picker result
         * that arrives after the controller is rebuilt can still reach its row.
         */
        val KEY_ROW_LISTENER = "FormController.rowListener"
        val KEY_LAYOUT_MANAGER_STATE = "FormController.layoutManagerState"
        val KEY_VISIBLE_ROW = "FormController.visibleRow"
    }

    override val layoutResId = R.layout.controller_form
    override val menuResId = R.menu.support_home
    /**
     * Created in onBindView and detached from the RecyclerView in onDestroyView, so it is only
     * valid between those two calls.
     */
    private lateinit var recyclerAdapter: FormAdapter

    /**
     * Index of the row that opened a single-result picker; each single-result callback consumes it
     * and then resets it to null, and a result that arrives while it is null is dropped.
     */
    var rowListener: Int? = null
    /**
     * Row index locked for a multi-image batch; it is copied from rowListener on the first image
     * and kept until the call with isEnd true.
     */
    var imagesRowListener: Int? = null
    /**
     * Same batch locking as imagesRowListener, but for multi-file picks.
     */
    var filesRowListener: Int? = null
    /**
     * Layout manager state captured once per save cycle; it is reused for later saves until
     * onRestoreViewState allows a new capture.
     */
    var savedLayoutManagerState: Parcelable? = null
    var savedVisibleRow: Int = 0
    /**
     * Moving focus persists the row that lost it: a change from 3 to 5 persists row 3, while a
     * change from -1 to 2 or from 5 to 5 persists nothing, because -1 means no row had focus.
     */
    var focusedRow: Int by Delegates.observable(-1) {
        _, oldValue, newValue ->
        if (oldValue >=0 && oldValue != newValue) {
            Log.d("FormViewModel", "focusedRow persistValue: $oldValue")
            viewModel.persistValue(oldValue)
        }
    }
    /**
     * Pools meant for sharing recycled views between nested lists of image and attachment rows;
     * the image pool's per-type limits are set in onBindView.
     */
    val imagesRecycledViewPool = androidx.recyclerview.widget.RecyclerView.RecycledViewPool()
    val fileAttachmentsRecycledViewPool = androidx.recyclerview.widget.RecyclerView.RecycledViewPool()

    /**
     * Gate for onSaveViewState: true means the next save captures fresh layout state; it becomes
     * false after one capture and true again after a restore.
     */
    var viewSaveNeeded = true

    /**
     * Starts as true, so the screen counts as online until the first connectivity event arrives
     * from the network stream in onBindView.
     */
    val connected = Variable(true)

    constructor(viewModel: FormViewModel) : super(viewModel)
    constructor(bundle: Bundle) : super(bundle)

    override fun onBindView(view: View) {
        super.onBindView(view)

        // Show the form name
        view.findViewById<AppCompatTextView>(R.id.tvName).text = viewModel.form.name

        // Create the form field adapter
        val user = viewModel.syncManager.accountManager.user
        // Each bind creates a new adapter with the user of the current account; media row holders
        // receive that user when they are created.
        recyclerAdapter = FormAdapter(viewModel, user)

        val recycler = view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)
        // The RecyclerView's own size does not depend on its content, so item changes need not
        // trigger a full relayout of it.
        recycler.setHasFixedSize(true)
        recycler.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity)
        recycler.adapter = recyclerAdapter

        imagesRecycledViewPool.setMaxRecycledViews(-1, 2)
        imagesRecycledViewPool.setMaxRecycledViews(0, 10)

        // Shows the file-limit dialog once and then resets the flag to false, so the same emission
        // cannot bring the dialog back when the value is emitted again.
        hasPickedTooManyFiles.asObservable()
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindToLifecycle(this)
                .subscribe({
                    if (it == true) {
                        showDialog("Max Files Attached", "A maximum number of files has been attached", "Ok")
                        hasPickedTooManyFiles.value = false
                    }
                })

        // Bind the adapter to the list of fields
        viewModel.fieldViewModels
                .asObservable()
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindToLifecycle(this)
                .subscribe {
                    // Every emission of the visible field list (for example after a header
                    // collapses or expands) redraws the whole list, since no item-level diff is
                    // computed.
                    recyclerAdapter.notifyDataSetChanged()
                }

        // switchMap drops a pending value when a newer state arrives: a connect event becomes true
        // after 200 ms, and a disconnect within those 200 ms replaces it with false at once, so a
        // short flicker never shows as online.
        ReactiveNetwork.observeNetworkConnectivity(activity)
                .bindToLifecycle(this)
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .switchMap { connectivity: Connectivity ->
                    val connected = connectivity.state === NetworkInfo.State.CONNECTED
                    val delay = if (connected) 200L else 0L
                    Observable.just(connected).delay(delay, TimeUnit.MILLISECONDS)
                }
                .bindTo(connected)

        // Local to this bind and captured by the subscriber below, so every executing emission
        // sees the same dialog; the isShowing checks stop a second dialog from stacking on the
        // first.
        var progressDialog: Dialog? = null
        viewModel.downloadCommand
                .executing
                .observeOn(AndroidSchedulers.mainThread())
                .bindToLifecycle(this)
                .subscribe {
                    if (it) {
                        if (progressDialog?.isShowing != true) {
                            val progressDialogView = LayoutInflater.from(activity).inflate(R.layout.animated_dialog, null)
                            progressDialog = AlertDialog.Builder(activity)
                                    .setView(progressDialogView)
                                    .setTitle("Downloading File")
                                    .setMessage("Please wait...")
                                    .setCancelable(false)
                                    .show()
                        }
                    } else {
                        // Dismisses only a dialog that is still showing; a false emission when no
                        // dialog was ever created does nothing.
                        if (progressDialog?.isShowing == true) progressDialog?.dismiss()
                    }
                }
        // This subscription is bound to the lifecycle, like the others in this method.
        viewModel.downloadCommand
                .errors
                .bindToLifecycle(this)
                .subscribe {
                    // Every error emitted by the download command shows the same fixed message;
                    // the error value itself is not read.
                    showErrorDialog("A problem occurred while downloading your file. Please try again.")
                }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Asks for location permission each time the view attaches on API 23 and later; the answer
        // comes back under request code 1, which is handled in the else branch below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION), 1)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the storage request code gets special handling; every other code, including the
        // location request, goes to the superclass and then restarts the location service whether
        // or not the permission was granted.
        when (requestCode) {
            REQUEST_PERMISSION_WRITE_EXTERNAL -> {
                // An empty result array, as happens when the request is interrupted, counts as a
                // denial and shows the error dialog.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    downloadWithPermission()
                else
                    showErrorDialog("Could not download data")
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
                viewModel.restartLocationService()
            }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Checks for the key before reading it, because getInt would return 0 for a missing key
        // and 0 is a valid row index.
        if (savedInstanceState.containsKey(KEY_ROW_LISTENER)) {
            rowListener = savedInstanceState.getInt(KEY_ROW_LISTENER)
        }
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // Persists the row that still has focus, since the focusedRow observer only persists on a
        // focus change and tearing down the view causes none.
        if(focusedRow >= 0) {
            Log.d("FormViewModel", "onDestroyView dataCallback.persistValue 2")
            viewModel.persistValue(focusedRow)
        }

        //Prevent leaking an adapter with viewholders
        view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).adapter = null
    }

    override fun onSaveViewState(view: View, outState: Bundle) {
        // The cast assumes the layout manager set in onBindView, a LinearLayoutManager, which
        // findFirstVisibleItemPosition needs.
        val layoutManager = view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).layoutManager as androidx.recyclerview.widget.LinearLayoutManager

        // Captures scroll state only on the first save after a restore, so later saves reuse that
        // snapshot instead of the current layout.
        if(viewSaveNeeded) {
            viewSaveNeeded = false
            savedLayoutManagerState = layoutManager.onSaveInstanceState()
            savedVisibleRow = layoutManager.findFirstVisibleItemPosition()
        }

        // A pending picker row wins over the first visible row: with rowListener 7 and
        // savedVisibleRow 2, row 7 is stored for the scroll after restore.
        outState.putInt(KEY_VISIBLE_ROW, rowListener ?: savedVisibleRow)
        outState.putParcelable(KEY_LAYOUT_MANAGER_STATE, savedLayoutManagerState)

        super.onSaveViewState(view, outState)
    }

    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)
        // Posted so the restore runs after the RecyclerView's next layout pass; the restored
        // scroll state is applied first and then the saved row is scrolled into view.
        view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).post {
            val layoutManager =
                view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).layoutManager as androidx.recyclerview.widget.LinearLayoutManager
            layoutManager.onRestoreInstanceState(savedViewState.getParcelable(KEY_LAYOUT_MANAGER_STATE))

            val position = savedViewState.getInt(KEY_VISIBLE_ROW)
            view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).scrollToPosition(position)
        }
        // Allows the next onSaveViewState to capture fresh layout state.
        viewSaveNeeded = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written only when a picker is pending, which matches the containsKey check in
        // onRestoreInstanceState.
        rowListener?.let {
            outState.putInt(KEY_ROW_LISTENER, it)
        }
    }

    override fun onSignatureComplete(filename: String, name: String) {
        rowListener?.let {
            viewModel.onSignatureAdded(filename, name, it)
        }
        rowListener = null
    }

    override fun onSketchComplete(filename: String, name: String) {
        rowListener?.let {
            viewModel.onSketchAdded(filename, name, it)
        }
        rowListener = null
    }

    override fun onImagePicked(filename: String) {
        Log.d("MediaPicking","onImagePicked with filename: $filename")
        rowListener?.let{
            viewModel.onImageAdded(filename, it)
        }
        rowListener = null
    }

    /**
     * Multi-image callback: with three images delivered as isEnd false, false, true, the first
     * call locks rowListener into imagesRowListener, all three go to that row, and the last call
     * clears the lock; rowListener itself is left unchanged.
     */
    override fun onImagePicked(filename: String, isEnd: Boolean) {
        Log.d(KEY_TAG, "onImagePicked with filename: $filename isEnd: $isEnd")
        if (imagesRowListener == null) {
            imagesRowListener = rowListener
        }

        imagesRowListener?.let {
            viewModel.onImageAdded(filename, it)
        }

        if (isEnd) {
            imagesRowListener = null
        }
    }

    override fun onFilePicked(fileName: String, fileSize: Long, fileExtension: String, fileMimeType: String, filePath: String) {
        rowListener?.let {
            viewModel.onFileAdded(fileName, fileSize, fileExtension, fileMimeType, filePath, it)
        }
        rowListener = null
    }

    /**
     * Same batch scheme as the multi-image callback: the row is fixed on the first file and
     * released when isEnd is true.
     */
    override fun onFilePicked(fileName: String, fileSize: Long, fileExtension: String, fileMimeType: String, filePath: String, isEnd: Boolean) {
        if (filesRowListener == null) {
            filesRowListener = rowListener
        }

        filesRowListener?.let {
            viewModel.onFileAdded(fileName, fileSize, fileExtension, fileMimeType, filePath, it)
        }

        if (isEnd) {
            filesRowListener = null
        }
    }

    /**
     * Any of location, address and filepath may be null; they are passed to the view model as they
     * are, together with the pending row.
     */
    override fun onLocationPicked(location: LatLng?, address: String?, filepath: String?) {
        Log.d("LocationPicking","onLocationPicked with filename: $filepath and address $address")
        rowListener?.let {
            viewModel.currentLocationValueSet(location, address, filepath, it)
        }
        rowListener = null
    }
    /**
     * Clears the pending row's location through the view model, then resets rowListener like the
     * other single-result callbacks.
     */
    fun onLocationRemoved() {
        Log.d("LocationRemoving","onLocationRemoved")
        rowListener?.let {
            viewModel.currentLocationRemoved(it)
        }
        rowListener = null
    }

    fun isLocationEnabled(): Boolean {
        // From KITKAT on, location counts as enabled when LOCATION_MODE is anything but OFF, and a
        // missing setting counts as disabled; on older releases it counts as enabled when the list
        // of allowed providers is not empty.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Settings.Secure.getInt(applicationContext?.contentResolver, Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF
            } catch (e: Settings.SettingNotFoundException) {
                e.printStackTrace()
                false
            }
        } else {
            val locationProviders: String = android.provider.Settings.Secure.getString(applicationContext?.contentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED)
            !TextUtils.isEmpty(locationProviders)
        }
    }

    /**
     * Looks up the field at position in the full field list and checks whether that same field
     * object is in the visible list; a field under a collapsed header is in the first list but not
     * the second.
     */
    private fun isPresentOnVisibleFields(position: Int) =
            this.viewModel.fieldViewModels.value.contains(this.viewModel.allFieldViewModels.value[position])

    /**
     * Returns the index in the visible list of the header row whose headerId matches, or -1 when
     * no visible header matches.
     */
    private fun findCollapsedHeaderPosition(headerId: Int) : Int {

        this.viewModel.fieldViewModels.value.forEachIndexed { i, formFieldViewModel ->
            if (formFieldViewModel.isHeader && formFieldViewModel.data.headerId == headerId) {
                return i
            }
        }

        return -1
    }

    private fun scrollToPosition(position: Int) {
        // The 300 ms delay lets the dialog and the layout settle before scrolling. A new Timer is
        // created on every call, and its task hands the scroll to the main thread.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                activity?.runOnUiThread {
                    val recyclerView = view?.findViewById<RecyclerView>(R.id.recyclerView)
                    recyclerView?.smoothScrollToPosition( position)
                }
            }
        }, 300)
    }

    /**
     * Always reports back as handled; whether the screen actually closes depends on the field
     * check.
     */
    override fun handleBack(): Boolean {
        closeControllerWithFieldsChecking(false)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The menu event reaches the superclass only when the field check lets the screen close;
        // otherwise it is treated as not handled.
        if (closeControllerWithFieldsChecking(false)) {
            return super.onOptionsItemSelected(item)
        }

        return false
    }

    /**
     * Returns true when the screen closes and false when a required-field dialog is shown instead.
     * With 0 filled fields, or 1 filled field and a default title, it closes to the form list.
     * With filled fields and no invalid field (index -1) it records whether the report alert is
     * required and closes to the report list. With an invalid field at index 9 under a collapsed
     * visible header, it expands that header and checks once more with cyclicPreventionNeeded
     * true.
     */
    fun closeControllerWithFieldsChecking(onFinishedClicked: Boolean, cyclicPreventionNeeded: Boolean = false): Boolean {
        val invalidFieldIndex = viewModel.findFirstNotValidFieldIndex()
        val countOfFilledFields = viewModel.findCountOfFilledFields()
        val isReportTitleDefault = viewModel.isReportTitleDefault()
        Log.d(KEY_TAG, "closeControllerWithFieldsChecking invalidFieldIndex: $invalidFieldIndex countOfFilledFields: $countOfFilledFields isReportTitleDefault: $isReportTitleDefault")

        // Runs before the branch below so the view model can settle the report title from the same
        // counts that the branches then use.
        viewModel.finalEnsureReportTitle(invalidFieldIndex, countOfFilledFields)

        if ((countOfFilledFields == 1 && isReportTitleDefault) || (countOfFilledFields == 0)) {  // the only title field is present - close the controller
            closeController(true)
        } else if (countOfFilledFields == 0 || invalidFieldIndex == -1) { // there are no title and invalid fields - open ReportListController or FormListController
            viewModel.setRequireReportAlert(onFinishedClicked)
            closeController(countOfFilledFields == 0)
        } else { // there is at least one invalid field
            if (isPresentOnVisibleFields(invalidFieldIndex)) { // there is invalid field on the screen
                showRequiredFieldsDialog()
                // The invalid field's index is passed as found, after the dialog is shown; the
                // scroll itself runs 300 ms later.
                scrollToPosition(invalidFieldIndex)
            } else { // there is invalid field that is not present on the screen
                if (!cyclicPreventionNeeded) { // attempt to make the invalid field visible
                    val collapsedHeaderPosition = findCollapsedHeaderPosition(this.viewModel.allFieldViewModels.value[invalidFieldIndex].data.headerId)
                    if (collapsedHeaderPosition != -1) {
                        val fieldViewModel = this.viewModel.fieldViewModels.value[collapsedHeaderPosition]
                        if (fieldViewModel is HeaderFormFieldViewModel) {
                            fieldViewModel.onHeaderClick()
                            // Expanding the header changes the visible list, so the check runs
                            // again; the true flag stops this from recursing more than once.
                            return closeControllerWithFieldsChecking(onFinishedClicked, true)
                        } else {
                            showRequiredFieldsDialog() // cannot make the field visible
                        }
                    } else {
                        showRequiredFieldsDialog() // cannot make the field visible
                    }
                } else {
                    showRequiredFieldsDialog() // second attempt to make the invalid field visible
                }
            }
            return false
        }
        return true
    }

    /**
     * Rewrites the backstack so that closing lands on a list screen: the entry just below this
     * controller is removed, and a form list or report list for the same project is inserted below
     * the top.
     */
    private fun closeController(goToFormListScreen: Boolean) {
        hideKeyboard()
        try {
            val backstack = router.backstack
            // Needs at least two entries on the backstack; an ArrayIndexOutOfBoundsException
            // raised while editing it is printed, and the controller is popped anyway.
            backstack.removeAt(backstack.size - 2)
            if(goToFormListScreen) {
                backstack.add(backstack.size - 1, RouterTransaction.with(FormListController(FormListViewModel.create(viewModel.report.externalProjectId)))
                    .pushChangeHandler(HorizontalChangeHandler())
                    .popChangeHandler(HorizontalChangeHandler()))
            } else {
                backstack.add(backstack.size - 1, RouterTransaction.with(ReportListController(ReportListViewModel.create(viewModel.report.externalProjectId)))
                    .pushChangeHandler(HorizontalChangeHandler())
                    .popChangeHandler(HorizontalChangeHandler()))
            }
            // Passing null as the change handler applies the rewritten backstack without a
            // transition; the popController call below then animates the exit with the inserted
            // screen's handlers.
            router.setBackstack(backstack, null)
        } catch (e: ArrayIndexOutOfBoundsException) {
            e.printStackTrace()
        }
        router.popController(this)
    }

    private fun showRequiredFieldsDialog() = showCustomDialogWithIcon("All required fields must be filled out before saving.")

    /**
     * Adapter over the view model's visible field list, turning each field's view type into a row
     * holder and binding the field to it.
     */
    inner class FormAdapter(
            val viewModel: FormViewModel,
            var user: User?
    ) : androidx.recyclerview.widget.RecyclerView.Adapter<FormViewHolder<*>>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FormViewHolder<*> {
            val inflater = LayoutInflater.from(parent.context)
            // Maps the int from getItemViewType back to a ViewType, so fromTypeIndex and typeIndex
            // must round-trip. Several types share a holder or a layout, such as DATE and TIME, or
            // the four unit fields.
            return when (ViewType.fromTypeIndex(viewType)) {
                ViewType.HEADER -> HeaderViewHolder(inflater.inflate(R.layout.row_form_header, parent, false),this@FormController)
                ViewType.TEXT -> TextViewHolder(inflater.inflate(R.layout.row_form_text, parent, false),this@FormController)
                ViewType.DATE -> ExternalPickerViewHolder(inflater.inflate(R.layout.row_form_external_picker, parent, false),this@FormController)
                ViewType.TIME -> ExternalPickerViewHolder(inflater.inflate(R.layout.row_form_external_picker, parent, false),this@FormController)
                ViewType.PHOTOS -> PhotosViewHolder(inflater.inflate(R.layout.row_form_sync_media, parent, false),this@FormController, user)
                ViewType.SIGNATURES -> SignatureViewHolder(inflater.inflate(R.layout.row_form_sync_media, parent, false), this@FormController, user)
                ViewType.ADDRESS -> AddressViewHolder(inflater.inflate(R.layout.row_form_sync_external_picker, parent, false),this@FormController)
                ViewType.OPTIONS -> OptionsViewHolder(inflater.inflate(R.layout.row_form_options, parent, false),this@FormController)
                ViewType.COMPLETE_BUTTONS -> BottomButtonsViewHolder(inflater.inflate(R.layout.row_form_buttons, parent, false),this@FormController)
                ViewType.PARAGRAPH -> FieldBackedViewHolder(inflater.inflate(R.layout.row_form_paragraph, parent, false),this@FormController)
                // The only holder built without the controller, so this row type cannot reach the
                // picker or focus state of the controller.
                ViewType.QUESTION_GROUP -> QuestionGroupViewHolder(inflater.inflate(R.layout.row_form_question_group, parent, false))
                ViewType.REPORT_TITLE -> ReportTitleViewHolder(inflater.inflate(R.layout.row_form_text, parent, false),this@FormController)
                ViewType.NUMBER -> NumberViewHolder(inflater.inflate(R.layout.row_form_number, parent, false),this@FormController)
                ViewType.CURRENCY -> CurrencyViewHolder(inflater.inflate(R.layout.row_form_units, parent, false),this@FormController)
                ViewType.DIMENSION -> DimensionViewHolder(inflater.inflate(R.layout.row_form_units, parent, false),this@FormController)
                ViewType.MASS -> MassViewHolder(inflater.inflate(R.layout.row_form_units, parent, false),this@FormController)
                ViewType.TEMPERATURE -> TemperatureViewHolder(inflater.inflate(R.layout.row_form_units, parent, false),this@FormController)
                ViewType.MULTIPLE_OPTIONS -> MultipleOptionsViewHolder(inflater.inflate(R.layout.row_form_multiple_options, parent, false),this@FormController)
                ViewType.RADIO_BUTTON -> RadioButtonViewHolder(inflater.inflate(R.layout.row_form_radio_buttons, parent, false),this@FormController)
                ViewType.IMAGE_REFERENCE -> ImageReferenceViewHolder(inflater.inflate(R.layout.row_form_image_reference, parent, false),this@FormController)
                ViewType.SKETCHES -> SketchViewHolder(inflater.inflate(R.layout.row_form_sync_media, parent, false), this@FormController, user)
                ViewType.NESTED_OPTIONS -> NestedOptionsViewHolder(inflater.inflate(R.layout.row_form_options, parent, false),this@FormController)
                ViewType.DIVIDER -> DividerViewHolder(inflater.inflate(R.layout.row_form_divider, parent, false),this@FormController)
                ViewType.FILE_ATTACHMENTS -> FileAttachmentsViewHolder(inflater.inflate(R.layout.row_form_file_attachment, parent, false), this@FormController, user)
            }
        }

        override fun onBindViewHolder(holder: FormViewHolder<*>, position: Int) {
            // Binds the field at the same index that getItemViewType used, so the holder receives
            // the field type it was created for.
            holder.bindUnsafe(viewModel.fieldViewModels.value[position])
        }

        // The count comes from viewModel.rowCount, while binding indexes fieldViewModels, so
        // rowCount must not exceed the size of that list.
        override fun getItemCount(): Int = viewModel.rowCount

        override fun getItemViewType(position: Int): Int = viewModel.fieldViewModels.value[position].viewType.typeIndex

        // Forwards window attach and detach to the holder, which lets each row start and stop its
        // own work as it scrolls in and out of view.
        override fun onViewDetachedFromWindow(holder: FormViewHolder<*>) {
            holder.onDetach()
        }

        override fun onViewAttachedToWindow(holder: FormViewHolder<*>) {
            holder.onAttach()
        }

    }

    /**
     * Stores the chosen file id first, since the download command triggered later relies on the
     * view model's selection; a cached file allows the download while offline.
     */
    fun initiateFileDownload(fileId: Long?) {
        viewModel.selectedFileId = fileId
        if (viewModel.hasInternetConnection() || viewModel.hasCashedFile) {
            downloadWithPermission()
        } else {
            showDialog("Download failed", "The Internet connection appears to be offline")
        }
    }

    private fun downloadWithPermission() {
        // Storage permission is requested only below TIRAMISU; from TIRAMISU on, or when the
        // permission is already granted, the download command runs at once.
        if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale should be shown, an indefinite snackbar waits for OK before the
                // request is made; the answer comes back through onRequestPermissionsResult under
                // REQUEST_PERMISSION_WRITE_EXTERNAL.
                Snackbar.make(view!!, "Unable to download file", Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok) { requestPermissions(permissions, REQUEST_PERMISSION_WRITE_EXTERNAL) }.show()
            } else {
                requestPermissions(permissions, REQUEST_PERMISSION_WRITE_EXTERNAL)
            }
        } else {
            viewModel.downloadCommand.execute(Unit)
        }
    }
}
