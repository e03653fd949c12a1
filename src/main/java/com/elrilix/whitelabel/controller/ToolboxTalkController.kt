/*
 * Runs the screen for one toolbox talk. It fills the topic texts from the view model and wires
 * buttons that log an analytics event and then add photos, signatures or notes, send email,
 * finish, or open lessons. Rx streams tied to the view lifecycle copy the view model's images,
 * signatures and notes into their containers. A `connected` variable, fed by network connectivity,
 * is combined with the image and signature streams, so those containers redraw when either a list
 * or the connection changes. Going back or picking a menu item submits the talk for approval
 * unless the view model reports it as already updated.
 */
package com.elrilix.whitelabel.controller

import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.draw.DrawController
import com.elrilix.whitelabel.extensions.addToComposite
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.showAttentionDialog
import com.elrilix.whitelabel.extensions.showDialog
import com.elrilix.whitelabel.extensions.showKeyboard
import com.elrilix.whitelabel.extensions.showNotSynchedEmailDialog
import com.elrilix.whitelabel.extensions.visible
import com.elrilix.whitelabel.model.ExternalContact
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.SignatureImage
import com.elrilix.whitelabel.util.CombinePair
import com.elrilix.whitelabel.util.Variable
import com.elrilix.whitelabel.util.bindToLifecycle
import com.elrilix.whitelabel.viewmodel.LessonListViewModel
import com.elrilix.whitelabel.viewmodel.PhotoViewerViewModel
import com.elrilix.whitelabel.viewmodel.SignatureViewModel
import com.elrilix.whitelabel.viewmodel.ToolboxTalkListViewModel
import com.elrilix.whitelabel.viewmodel.ToolboxTalkViewModel
import com.elrilix.whitelabel.widget.ExpandableLabel
import com.elrilix.whitelabel.widget.MultiImageContainerRecycled
import com.elrilix.whitelabel.widget.MultiTextContainer
import com.elrilix.whitelabel.widget.SyncMultiImageContainerRecycled
import com.github.pwittchen.reactivenetwork.library.ReactiveNetwork
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.lang.kotlin.PublishSubject
import rx.lang.kotlin.onError
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

/**
 * Implements DrawController.DrawCompleteListener because SignatureController receives `this` and
 * reports a finished signature through onSignatureComplete.
 */
class ToolboxTalkController : MediaPickingController<ToolboxTalkViewModel>, DrawController.DrawCompleteListener {
    override val layoutResId = R.layout.controller_toolbox_talk
    override val menuResId = R.menu.support_home

    constructor(bundle: Bundle) : super(bundle)
    constructor(viewModel: ToolboxTalkViewModel) : super(viewModel)

    override fun onVideoPicked(filename: String) {
        TODO()
    }

    /**
     * Assigned at the end of onBindView. uiRefresh dereferences it, so the refresh loop started in
     * onAttach relies on binding having happened first.
     */
    lateinit var imageContainer: View

    /**
     * Created in onBindView and used only to post and cancel the uiRefresh loop.
     */
    lateinit var handler: Handler

    companion object {

        val TAG = "ToolboxTalkController"
    }

    /**
     * Each call rebuilds all listeners and subscriptions from scratch. The subscriptions are tied
     * to this controller's lifecycle through bindToLifecycle.
     */
    override fun onBindView(view: View) {
        super.onBindView(view)
        val containerSignatures = view.findViewById<SyncMultiImageContainerRecycled>(com.elrilix.woodframing.R.id.containerSignatures)
        view.findViewById<AppCompatTextView>(R.id.tvName).text = viewModel.topic.name
        view.findViewById<ExpandableLabel>(R.id.lblSummary).detailText = viewModel.summary
        // Each summary label toggles its own expansion with click() and logs a tap event keyed by
        // the topic id as a string. The three labels below follow the same pattern.
        view.findViewById<ExpandableLabel>(R.id.lblSummary).setOnClickListener {
            view.findViewById<ExpandableLabel>(R.id.lblSummary).click()
            viewModel.analytics.eventTapToolboxTalksSummary(viewModel.topic.id.toString())
        }
        view.findViewById<ExpandableLabel>(R.id.lblImportant).detailText = viewModel.importance
        view.findViewById<ExpandableLabel>(R.id.lblImportant).setOnClickListener {
            view.findViewById<ExpandableLabel>(R.id.lblImportant).click()
            viewModel.analytics.eventTapToolboxTalksWhyIsThisImportant(viewModel.topic.id.toString())
        }
        view.findViewById<ExpandableLabel>(R.id.lblConsider).detailText = viewModel.consider
        view.findViewById<ExpandableLabel>(R.id.lblConsider).setOnClickListener {
            view.findViewById<ExpandableLabel>(R.id.lblConsider).click()
            viewModel.analytics.eventTapToolboxTalksThingsToConsider(viewModel.topic.id.toString())
        }
        view.findViewById<ExpandableLabel>(R.id.lblDiscussion).detailText = viewModel.discussion
        view.findViewById<ExpandableLabel>(R.id.lblDiscussion).setOnClickListener {
            view.findViewById<ExpandableLabel>(R.id.lblDiscussion).click()
            viewModel.analytics.eventTapToolboxTalksDiscussionItems(viewModel.topic.id.toString())
        }

        //bind the images
        Observable.combineLatest(viewModel.images.asObservable(), connected.asObservable(), CombinePair<List<Image>, Boolean>()).bindToLifecycle(this).onError {
            it.printStackTrace()
        }.subscribe { pair ->
            val view = view.findViewById<MultiImageContainerRecycled>(R.id.containerPhotos)
            // pair.first is the current image list and pair.second the connectivity flag. myId
            // falls back to -1 when no user is signed in. The clear listener receives an index
            // into pair.first, and the image is removed only if the user confirms with OK. Opening
            // the viewer first calls saveAndFinishLater.
            view.setImages(
                    allowAuthorInfo = false,
                    myId = if (viewModel.accountManager.user != null) viewModel.accountManager.user!!.id else -1,
                    imagesIn = pair.first,
                    clearListener = {
                        viewModel.analytics.eventTapToolboxTalksRemovePhoto(viewModel.topic.id.toString())
                        showDialog(
                                title = "Remove Photo?",
                                msg = "Are you sure you want to remove this photo?",
                                okMsg = "OK",
                                okFun = { viewModel.onImageRemoved(pair.first[it]) },
                                cancelMsg = "Cancel")
                    },
                    clickListener = { pos, iv ->
                        viewModel.saveAndFinishLater()
                        router.pushController(RouterTransaction.with(
                                PhotoViewerController(
                                        PhotoViewerViewModel.create(
                                                pair.first[pos])))
                                .pushChangeHandler(VerticalChangeHandler())
                                .popChangeHandler(VerticalChangeHandler()))
                    },
                    isConnected = pair.second)
        }

        //bind the signatures
        Observable.combineLatest(viewModel.signatures.asObservable(), connected.asObservable(), CombinePair<List<SignatureImage>, Boolean>()).bindToLifecycle(this).onError {
            it.printStackTrace()
        }.subscribe { pair ->
            val user = viewModel.syncManager.accountManager.user!!

            // Printed names are switched on, so the container shows the signer's name stored on
            // each copied image below.
            containerSignatures.showPrintedName(true)
            containerSignatures.setImages(
                    connected = pair.second,
                    allowAuthorInfo = false,
                    myId = user.id,
                    imagesIn = pair.first.map {
                        // Each signature's image is copied with an ExternalContact whose first
                        // name is the signer's name and whose last name and email are empty. The
                        // model's SignatureImage list itself is not changed.
                        it.image.copy(externalContact = ExternalContact(
                                firstName = it.signature.name,
                                lastName = "",
                                email = ""))
                    },
                    clearListener = {
                        viewModel.analytics.eventTapToolboxTalksRemoveSignature(viewModel.topic.id.toString())
                        showDialog(
                                title = "Remove Signature?",
                                msg = "Are you sure you want to remove this signature?",
                                okMsg = "OK",
                                okFun = { viewModel.onSignatureRemoved(it) },
                                cancelMsg = "Cancel")
                    },
                    clickListener = { pos, iv ->
                        if (pos < pair.first.size)
                            router.pushController(RouterTransaction.with(
                                    PhotoViewerController(
                                            PhotoViewerViewModel.create(
                                                    pair.first[pos].image)))
                                    .pushChangeHandler(VerticalChangeHandler())
                                    .popChangeHandler(VerticalChangeHandler()))
                    }
            )
        }

        // Picked files come back through the onImagePicked overloads, which forward each filename
        // to viewModel.onImageAdded.
        view.findViewById<Button>(R.id.btnAddPhotoToolbox).setOnClickListener {
            viewModel.analytics.eventTapToolboxTalksAddPhoto(viewModel.topic.id.toString())
            pickMultipleImage(allowCamera = true, allowGallery = true)
        }

        view.findViewById<Button>(R.id.btnAddSignature).setOnClickListener {
            viewModel.analytics.eventTapToolboxTalksAddSignature(viewModel.topic.id.toString())
            viewModel.saveAndFinishLater()
            // saveAndFinishLater runs before the push. The signature screen gets this controller
            // as its listener, so its result arrives in onSignatureComplete.
            router.pushController(RouterTransaction.with(SignatureController(SignatureViewModel.create(), this))
                    .pushChangeHandler(VerticalChangeHandler())
                    .popChangeHandler(VerticalChangeHandler())
            )
        }

        view.findViewById<Button>(R.id.btnSendEmail).setOnClickListener {
            viewModel.analytics.eventTapToolboxTalksSendEmail(viewModel.topic.id.toString())

            viewModel.saveAndFinishLater()

            // The direct path requires talkSynchStatus to be true and the pre-email status to be
            // -1 or lower. `images` is true when notes, signatures and images are all null or
            // empty. In that case an attention dialog is shown instead of sending; if any one of
            // the three has an entry, the email is sent. Any other status shows the not-synced
            // dialog, whose confirm action still calls sendEmail.
            if (viewModel.talkSynchStatus.value && viewModel.getCurrentToolboxTalksStatusBeforeEmailing() <= -1) {
                val images = (viewModel.notes.value.isNullOrEmpty() && viewModel.signatures.value.isNullOrEmpty() && viewModel.images.value.isNullOrEmpty())

                if (!images) {
                    viewModel.sendEmail()
                } else {
                    showAttentionDialog(R.string.cannot_send_email_toolbox_talk)
                }
            } else {
                showNotSynchedEmailDialog { viewModel.sendEmail() }
            }
        }
        view.findViewById<Button>(R.id.btnFinished).setOnClickListener {
            viewModel.analytics.eventTapToolboxTalksFinished(viewModel.topic.id.toString())

            // Submits the talk, then rewrites the backstack so that going back lands on the talk
            // list for the same project.
            viewModel.submitForApproval()

            //remove the controller below this one
            val backstack = router.backstack
            // Example: the backstack [A, B, Talk] has size 3, so removeAt(1) drops B, leaving [A,
            // Talk]. The add at index 1 then gives [A, List, Talk], and popping self leaves [A,
            // List]. This needs at least two entries, otherwise the index is -1.
            backstack.removeAt(backstack.size - 2)
            //insert the toolbox talk list below this one
            backstack.add(backstack.size - 1, RouterTransaction.with(ToolboxTalkListController(ToolboxTalkListViewModel.create(viewModel.externalProjectId))).pushChangeHandler(HorizontalChangeHandler()).popChangeHandler(HorizontalChangeHandler()))
            // setBackstack is given a null change handler, so the rearrangement is applied without
            // an animation before the visible pop.
            router.setBackstack(backstack, null)

            //pop self
            router.popController(this)
        }
        // Like the photo viewer and signature paths, this saves through saveAndFinishLater before
        // pushing the next screen.
        view.findViewById<Button>(R.id.btnLessonsLearned).setOnClickListener {
            viewModel.analytics.eventTapToolboxTalksLessonsLearned(viewModel.topic.id.toString())

            viewModel.saveAndFinishLater()

            router.pushController(RouterTransaction.with(LessonListController(LessonListViewModel.create()))
                    .pushChangeHandler(HorizontalChangeHandler())
                    .popChangeHandler(HorizontalChangeHandler())
            )
        }

        //bind the text
        if (view.findViewById<MultiTextContainer>(R.id.containerNotesToolbox).visible) view.findViewById<MultiTextContainer>(R.id.containerNotesToolbox).addTextChangeListenersToAllRowsByFocus()
        else view.findViewById<MultiTextContainer>(R.id.containerNotesToolbox).removeTextChangeListeners()

        // Shows the notes group, puts the container into editing mode, appends a note in the view
        // model, focuses the last row, re-attaches the text listeners and opens the keyboard.
        view.findViewById<Button>(R.id.btnAddNoteToolbox).setOnClickListener {
            viewModel.analytics.eventTapToolboxTalksAddNote(viewModel.topic.id.toString())

            //make viewgroup visible
            view.findViewById<LinearLayout>(R.id.containerNotesGroup).visible = true

            //set everything in edit mode
            view.findViewById<MultiTextContainer>(R.id.containerNotesToolbox).editingRow()

            viewModel!!.addToolboxNote()
            view.findViewById<MultiTextContainer>(R.id.containerNotesToolbox).focusLast()
            view.findViewById<MultiTextContainer>(R.id.containerNotesToolbox).addTextChangeListenersToAllRowsByFocus()

            //bring up keyboard
            view.showKeyboard()
        }

        //bind the notes
        val unsubscribeTr = PublishSubject<Unit>()
        // The notes subscription is added to this composite. The composite is unsubscribed from
        // the completion callback of a lifecycle-bound subject, so it ends when that stream
        // completes.
        val unsubscriber = CompositeSubscription()
        PublishSubject<Unit>().bindToLifecycle(this).subscribe({}, {}, { unsubscriber.unsubscribe() })

        // On each emission, the notes group is visible only if at least one note is not marked
        // deleted. A null list counts as none. The rows are rebuilt with setFields, and the text
        // listeners are attached again because the rows are new.
        viewModel.notes.asObservable().takeUntil(unsubscribeTr.asObservable()).bindToLifecycle(this).onError { it.printStackTrace() }.subscribe {
            //set the container visibility
            view.findViewById<LinearLayout>(R.id.containerNotesGroup).visible = (viewModel.notes.value?.filterNot { it.isDeleted }?.isNotEmpty() ?: false)
            //update the multitext container
            view.findViewById<MultiTextContainer>(R.id.containerNotesToolbox).setFields(viewModel.notes.value, viewModel.accountManager.user!!.id, -2L) {
                // The row-removal callback logs the tap and hands the note to removeToolboxNote.
                // The view model then re-emits notes, which re-enters this subscriber.
                viewModel.analytics.eventTapToolboxTalksRemoveNote(viewModel.topic.id.toString())
                viewModel.removeToolboxNote(it)
            }

            view.findViewById<MultiTextContainer>(R.id.containerNotesToolbox).addTextChangeListenersToAllRowsByFocus()
        }.addToComposite(unsubscriber)

        // Connectivity events are mapped to a boolean and pushed into `connected`.
        val connectivityChangeObs = ReactiveNetwork.observeNetworkConnectivity(activity)
        // switchMap delays a "connected" value by 200 ms but passes "disconnected" at once.
        // Example: CONNECTED followed 100 ms later by DISCONNECTED cancels the pending true, so
        // only false reaches `connected`. Events the downstream cannot keep up with are dropped.
        connectivityChangeObs.bindToLifecycle(this).onBackpressureDrop().subscribeOn(Schedulers.io()).switchMap { Observable.just(it.state == NetworkInfo.State.CONNECTED).delay(if (it.state == NetworkInfo.State.CONNECTED) 200 else 0, TimeUnit.MILLISECONDS) }.bindTo(connected)

        imageContainer = view.findViewById<RelativeLayout>(R.id.containerPhotosRl)
        handler = Handler()

    }


    /**
     * Starts as true, so the photo and signature containers render as online until the first
     * network event arrives.
     */
    val connected = Variable(true)


    /**
     * Posts uiRefresh after 1000 ms. Because uiRefresh calls back into this method, the loop
     * repeats every second until stopUiUpdate removes the pending callback.
     */
    private fun startUiUpdate() {
        if (handler != null) {
            handler!!.postDelayed(uiRefresh, 1000)
        }
    }

    private fun stopUiUpdate() {
        if (handler != null) {
            handler!!.removeCallbacks(uiRefresh)
        }
    }

    /**
     * Setting GONE then VISIBLE requests a layout pass of the photo container on each tick, then
     * schedules the next tick.
     */
    private val uiRefresh = Runnable {
        imageContainer.visibility = View.GONE
        imageContainer.visibility = View.VISIBLE
        startUiUpdate()
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // On API 23 and above, fine and coarse location are requested with code 1 on every attach.
        // The result handler does not inspect the code or the grants.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"), 1)
        }
        // Starts the one-second refresh loop. onDetach stops it before calling super, so no tick
        // touches the container after the view is detached.
        startUiUpdate()
    }

    override fun onDetach(view: View) {
        stopUiUpdate()
        super.onDetach(view)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Restarts the location service after any permission result, whether or not access was
        // granted.
        viewModel.restartLocationService()
    }


    override fun onSignatureComplete(filename: String, name: String) {
        // Called by SignatureController with the saved file and the signer's name. That name is
        // later shown under the image in the signatures container.
        viewModel.onSignatureAdded(filename, name)
    }

    override fun onSketchComplete(filename: String, name: String) {
        //not implemented
    }

    override fun onImagePicked(filename: String) {
        viewModel.onImageAdded(filename)
    }

    /**
     * Both overloads add the file the same way. isEnd is only logged, so multi-image picks add
     * each file as it arrives.
     */
    override fun onImagePicked(filename: String, isEnd: Boolean) {
        Log.d("MediaPicking", "onImagePicked with filename: $filename isEnd: $isEnd")
        viewModel.onImageAdded(filename)
    }

    override fun handleBack(): Boolean {
        Log.d(TAG, "handleBack")
        // Submits for approval on back only if the view model has not marked the talk as updated.
        // Back handling is then left to the superclass either way.
        if (!viewModel.updatedToolboxTalk) {
            viewModel.submitForApproval()
        }

        return super.handleBack()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // If the talk is already updated, this returns false without calling super, so the item is
        // not handled here. Otherwise it submits first and then delegates.
        if (!viewModel.updatedToolboxTalk) {
            viewModel.submitForApproval()
        } else {
            return false
        }
        return super.onOptionsItemSelected(item)
    }

}
