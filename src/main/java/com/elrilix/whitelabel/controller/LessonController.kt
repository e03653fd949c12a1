/*
 * Connects a LessonViewModel to the lesson form. Spinner choices, description text and picked
 * images flow into view-model properties through bindTo, while the view model's images list and
 * saveCommand streams flow back to drive the photo strip, a progress dialog, error dialogs and
 * navigation. The saveCommand subscriptions are made once per controller instance in init. The
 * view bindings are made again in onBindView each time a view is bound. All of them are tied to
 * the controller through bindToLifecycle.
 */
package com.elrilix.whitelabel.controller

import android.app.AlertDialog
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.setRxCommand
import com.elrilix.whitelabel.extensions.showDialog
import com.elrilix.whitelabel.extensions.showErrorDialog
import com.elrilix.whitelabel.extensions.showNotSynchedEmailDialog
import com.elrilix.whitelabel.extensions.visible
import com.elrilix.whitelabel.model.LessonCategory
import com.elrilix.whitelabel.model.LessonType
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.viewmodel.LessonVerificationException
import com.elrilix.whitelabel.viewmodel.LessonViewModel
import com.elrilix.whitelabel.viewmodel.PhotoViewerViewModel
import com.elrilix.whitelabel.widget.HintArrayAdapter
import com.elrilix.whitelabel.widget.HintSpinner
import com.elrilix.whitelabel.widget.MultiImageContainerRecycled
import com.jakewharton.rxbinding.widget.RxAdapterView
import com.jakewharton.rxbinding.widget.RxTextView
import rx.android.schedulers.AndroidSchedulers

/**
 * Creates a lesson learned or edits an existing one: type, category and priority spinners, a
 * description, photos, and a save button bound to the view model's saveCommand. A successful save
 * closes the screen.
 */
class LessonController : MediaPickingController<LessonViewModel> {
    /**
     * Layout inflated for the form, and the options menu shown with it.
     */
    override val layoutResId = R.layout.controller_lesson
    override val menuResId = R.menu.support_home

    /**
     * Conductor recreates controllers from saved state through a Bundle constructor; the other
     * constructor takes a view model that is already built.
     */
    constructor(bundle: Bundle) : super(bundle)
    constructor(viewModel: LessonViewModel) : super(viewModel)

    companion object {
        const val TAG = "LessonController"
        // The request code that onRequestPermissionsResult matches; results arriving with any
        // other code are left to the superclass.
        const val REQUEST_PERMISSION_LOCATION = 1
    }

    init {
        // Shared by the handlers below, so whichever runs later can dismiss the dialog the
        // executing handler showed.
        var progressDialog: Dialog? = null

        // elements emits once a save succeeds. The dialog is dismissed before the pop so it does
        // not stay on screen after this controller has left the router.
        viewModel.saveCommand.elements
                .observeOn(AndroidSchedulers.mainThread())
                .bindToLifecycle(this)
                .subscribe {
                    progressDialog?.dismiss()
                    // Removes this screen from the router's back stack, returning to the
                    // controller beneath it.
                    router.popController(this)
                }

        // Moved to the main thread because the error dialogs, and the dismissal of the progress
        // dialog, touch views.
        viewModel.saveCommand.errors
                .observeOn(AndroidSchedulers.mainThread())
                .bindToLifecycle(this)
                .subscribe { error ->
                    progressDialog?.dismiss()
                    // A missing field shows the message its exception carries; anything else gets
                    // a generic retry message.
                    if (error is LessonVerificationException) {
                        // The message comes from the exception, so the view model decides the text
                        // for each missing field.
                        showErrorDialog(error.errorMessage)
                    } else {
                        Log.e(TAG, "saving the lesson failed", error)
                        // The throwable goes to the log with its stack trace, while the user sees
                        // only a fixed message.
                        showErrorDialog("An error occurred while saving the lesson. Please try again.")
                    }
                }

        // executing turns true when the command starts and false when it ends.
        // setCancelable(false) keeps the back button from closing the dialog while the save runs.
        viewModel.saveCommand.executing
                .observeOn(AndroidSchedulers.mainThread())
                .bindToLifecycle(this)
                .subscribe { executing ->
                    if (executing) {
                        // The test is true both when no dialog has been made yet (null) and when
                        // the last one was already dismissed, for example after a previous save. A
                        // repeated true while a dialog is still showing does not open a second
                        // one.
                        if (progressDialog?.isShowing != true) {
                            // Inflated with a null parent because the AlertDialog supplies the
                            // container for the view.
                            val dialogView = LayoutInflater.from(activity).inflate(R.layout.animated_dialog, null)
                            progressDialog = AlertDialog.Builder(activity)
                                    .setView(dialogView)
                                    .setTitle("Saving")
                                    .setMessage("Please wait...")
                                    .setCancelable(false)
                                    .show()
                        }
                    } else {
                        // The elements and errors handlers also dismiss the dialog. Dismissing a
                        // dialog that is already dismissed has no effect, so it does not matter in
                        // which order these events arrive.
                        progressDialog?.dismiss()
                    }
                }
    }

    /**
     * Runs on each view bind, so every subscription here is set up again for every new view.
     */
    override fun onBindView(view: View) {
        super.onBindView(view)

        val spnLessonType = view.findViewById<HintSpinner>(R.id.spnLessonType)
        val spnLessonCategory = view.findViewById<HintSpinner>(R.id.spnLessonCategory)
        val spnLessonPriority = view.findViewById<HintSpinner>(R.id.spnLessonPriority)

        // activity!! throws when no activity is attached. The last argument is the string resource
        // each adapter uses as its hint.
        spnLessonType.setAdapter(HintArrayAdapter(activity!!, R.layout.support_simple_spinner_dropdown_item, android.R.id.text1, viewModel.types, R.string.type))
        spnLessonCategory.setAdapter(HintArrayAdapter(activity!!, R.layout.support_simple_spinner_dropdown_item, android.R.id.text1, viewModel.categories, R.string.category))
        spnLessonPriority.setAdapter(HintArrayAdapter(activity!!, R.layout.support_simple_spinner_dropdown_item, android.R.id.text1, viewModel.priorities, R.string.priority))

        // skip(1) drops the event emitted on subscribe; HintSpinner passes on only user choices.
        RxAdapterView.itemSelections(spnLessonType)
                .skip(1)
                .map { spnLessonType.selectedItem as? LessonType }
                .bindToLifecycle(this)
                .bindTo(viewModel.type)

        // as? turns any selection that is not a LessonCategory into null instead of throwing; the
        // view model then receives null.
        RxAdapterView.itemSelections(spnLessonCategory)
                .skip(1)
                .map { spnLessonCategory.selectedItem as? LessonCategory }
                .bindToLifecycle(this)
                .bindTo(viewModel.category)

        // The priority items are Ints, so the same cast pattern yields the number itself, or null.
        RxAdapterView.itemSelections(spnLessonPriority)
                .skip(1)
                .map { spnLessonPriority.selectedItem as? Int }
                .bindToLifecycle(this)
                .bindTo(viewModel.priority)

        // The adapter's count selects the hint when nothing is chosen yet.
        spnLessonType.setViewModelSelection(viewModel.type.value?.let { viewModel.types.indexOf(it) } ?: spnLessonType.adapter.count)
        // When a category is set, its index becomes the selection; for example, a value third in
        // the list gives 2. With no value the selection is the adapter's count, for example 3 when
        // there are three categories. If the value is not in the list, indexOf's -1 is passed on
        // as it is.
        spnLessonCategory.setViewModelSelection(viewModel.category.value?.let { viewModel.categories.indexOf(it) } ?: spnLessonCategory.adapter.count)
        spnLessonPriority.setViewModelSelection(viewModel.priority.value?.let { viewModel.priorities.indexOf(it) } ?: spnLessonPriority.adapter.count)

        val etDescription = view.findViewById<EditText>(R.id.etLessonDescription)
        // Filled before textChanges subscribes. The stream sends the current text right away, so
        // the view model receives its own description back rather than an empty string.
        etDescription.setText(viewModel.description.value)
        // Counted on each focus gain, not on each edit, so entering and leaving the field twice
        // logs two events.
        etDescription.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) viewModel.analytics.eventTapLessonAddDescription()
        }
        RxTextView.textChanges(etDescription)
                .map { it.toString() }
                .bindToLifecycle(this)
                .bindTo(viewModel.description)

        //bind the images
        val containerPhotos = view.findViewById<MultiImageContainerRecycled>(R.id.containerPhotos)
        // Each emission rebuilds the whole container. The remove and click listeners capture that
        // emission's list, so the position they receive indexes the images as they are currently
        // shown.
        viewModel.images.asObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .bindToLifecycle(this)
                .subscribe { images ->
                    containerPhotos.setImages(
                            allowAuthorInfo = false,
                            myId = viewModel.syncManager.accountManager.user?.id ?: -1,
                            imagesIn = images,
                            clearListener = {
                                viewModel.analytics.eventTapLessonRemovePhoto()
                                showDialog(
                                        title = "Remove Photo?",
                                        msg = "Are you sure you want to remove this photo?",
                                        okMsg = "OK",
                                        okFun = { viewModel.onImageRemoved(images[it]) },
                                        cancelMsg = "Cancel")
                            },
                            clickListener = { pos, _ ->
                                router.pushController(RouterTransaction.with(
                                        PhotoViewerController(PhotoViewerViewModel.create(images[pos])))
                                        .pushChangeHandler(VerticalChangeHandler())
                                        .popChangeHandler(VerticalChangeHandler()))
                            },
                            isConnected = viewModel.syncManager.connected.value)
                }

        // Only starts the picker; the chosen files come back through onImagePicked.
        view.findViewById<Button>(R.id.btnAddPhoto).setOnClickListener {
            viewModel.analytics.eventTapLessonAddPhoto()
            // Camera and gallery are both offered, and several images may be picked in one go.
            pickMultipleImage(allowCamera = true, allowGallery = true)
        }

        // Both taps and the enabled state of the save button go through saveCommand, whose results
        // reach the handlers set up in init.
        view.findViewById<Button>(R.id.btnSaveLesson).setRxCommand(this, viewModel.saveCommand)

        // Only a lesson that was already stored when the screen opened can be shared.
        val btnSendEmail = view.findViewById<Button>(R.id.btnSendEmail)
        // Read once per bind; saving while the screen stays open does not show the button, because
        // a successful save closes the screen anyway.
        btnSendEmail.visible = viewModel.saved
        btnSendEmail.setOnClickListener {
            // Sent at once when the lesson is synched and ready; otherwise the not-synched dialog
            // asks first.
            if (viewModel.lessonSynchStatus.value && viewModel.getCurrentLessonStatusBeforeEmailing() <= -1) {
                // Sent directly only when both checks pass. Both branches end in the same call;
                // the other branch merely asks the user first.
                viewModel.sendLessonEmail()
            } else {
                showNotSynchedEmailDialog { viewModel.sendLessonEmail() }
            }
        }
    }

    /**
     * Runs on every attach, so the request is repeated each time the screen returns to the front.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)
        // New lessons and photos take the current location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permissions exist only from API 23 (M); on older versions they are granted
            // at install, so no request is needed.
            requestPermissions(arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"), REQUEST_PERMISSION_LOCATION)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION_LOCATION) {
            // Restarts the location service whatever the grant results are, so the view model has
            // to cope with a refusal.
            viewModel.restartLocationService()
        }
    }

    /**
     * Each picked file is added to the view model's images, which then redraws the photo strip
     * through the images subscription.
     */
    override fun onImagePicked(filename: String) {
        viewModel.onImageAdded(filename)
    }

    /**
     * isEnd is not used; every file is added as soon as it arrives, exactly like the
     * single-argument overload.
     */
    override fun onImagePicked(filename: String, isEnd: Boolean) {
        viewModel.onImageAdded(filename)
    }
}
