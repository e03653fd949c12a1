/*
 * Shows a form field whose value is a list of signatures, with a button that opens a signature
 * capture screen and a recycled image container for the captured ones. bind wires the button and
 * the container to resources owned by the form controller. onAttach then subscribes to the field
 * value together with the controller's connectivity, redraws the images on the main thread, and
 * flags the field as required while the list is empty. Removing or opening a signature goes back
 * through the form controller's view model and router.
 */
package com.elrilix.whitelabel.controller.form

import android.graphics.Typeface
import android.view.View
import android.widget.Button

import butterknife.bindView

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.FormController
import com.elrilix.whitelabel.controller.PhotoViewerController
import com.elrilix.whitelabel.controller.SignatureController
import com.elrilix.whitelabel.extensions.addToComposite
import com.elrilix.whitelabel.extensions.showDialog
import com.elrilix.whitelabel.model.ExternalContact
import com.elrilix.whitelabel.model.SignatureImage
import com.elrilix.whitelabel.model.User
import com.elrilix.whitelabel.util.CombinePair
import com.elrilix.whitelabel.viewmodel.PhotoViewerViewModel
import com.elrilix.whitelabel.viewmodel.SignatureViewModel
import com.elrilix.whitelabel.viewmodel.form.FieldBackedFormFieldViewModel
import com.elrilix.whitelabel.widget.SyncMultiImageContainerRecycled

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onError

class SignatureViewHolder(view: View, mainController: FormController, var user: User?) : FieldBackedViewHolder(view, mainController) {
    override var mainController: FormController = mainController

    val container: SyncMultiImageContainerRecycled by bindView(com.google.android.material.R.id.container)
    val btnAdd: Button by bindView(R.id.btnAdd)

    /**
     * Captured once at construction because makeTextItalic builds the italic face from the current
     * one, so makeTextDefault needs this saved face to undo it.
     */
    private val defaultBtnAddTypeface: Typeface = btnAdd.typeface

    override fun bind(viewModel: FieldBackedFormFieldViewModel) {
        super.bind(viewModel)

        btnAdd.setText(R.string.add_signature)
        btnAdd.setOnClickListener {
            mainController.viewModel.analytics.eventTapMobileFormAddSignature(mainController.viewModel.form.id.toString())
            // Marks the form as needing its view state saved and records this row's adapter
            // position on the controller before the signature screen is pushed over it.
            mainController.viewSaveNeeded = true
            mainController.rowListener = adapterPosition
            mainController.router.pushController(
                    RouterTransaction.with(SignatureController(SignatureViewModel.create(), mainController))
                            .pushChangeHandler(VerticalChangeHandler())
                            .popChangeHandler(VerticalChangeHandler()))
        }

        container.setRecycledViewPool(mainController.imagesRecycledViewPool)
        container.isInForm = true
    }

    override fun makeTextItalic() {
        super.makeTextItalic()

        btnAdd.setTypeface(btnAdd.typeface, Typeface.ITALIC)
    }

    override fun makeTextDefault() {
        super.makeTextDefault()
        btnAdd.typeface = defaultBtnAddTypeface
    }

    override fun onAttach() {
        super.onAttach()

        // combineLatest emits once both the field value and the connected flag have a value, then
        // again on every change to either one, so the list is redrawn when connectivity flips as
        // well as when the signatures change. Null values are dropped before anything is drawn. An
        // empty list still passes and marks the field as required, for example after the last
        // signature is removed. The required mark is set in map, before observeOn, so it runs on
        // whichever thread emitted.
        viewModel?.let { viewModel ->
            val subscription = Observable.combineLatest(viewModel.currentValue.asObservable() as Observable<List<SignatureImage>?>, mainController.connected.asObservable(), CombinePair<List<SignatureImage>?, Boolean>())
                    .filter { it.first != null }
                    .map { markRequiredField((it.first as List<SignatureImage>).isEmpty()); it }
                    .observeOn(AndroidSchedulers.mainThread())
                    .onError { it.printStackTrace() }
                    .subscribe { val recyclerView = container.showPrintedName(true)
                        // The connection flag is passed as connected, so image rendering follows
                        // the controller's connected state.
                        val isConnected = it.second
                        val user = this.user
                        // Falls back to -1 when no user is set on the holder.
                        val userId = user?.id ?: -1L
                        // The position is checked against the list captured in this emission, so a
                        // tap past its end (say position 2 when two signatures are held) does
                        // nothing. On confirm, the view model gets this row's adapter position and
                        // the chosen signature.
                        val onRemoveClicked = { position: Int ->
                            mainController.viewModel.analytics.eventTapMobileFormRemoveSignature(mainController.viewModel.form.id.toString())
                            if(position < it.first!!.size) {
                                mainController.showDialog("Remove Signature?",
                                        "Are you sure you want to remove this signature?", "OK",
                                        { mainController.viewModel.onSignatureRemoved(adapterPosition, it.first!![position]) }, "Cancel")
                            }
                        }
                        // Opens the tapped signature's image full screen in a photo viewer, using
                        // the same bounds check as removal.
                        val onItemClicked = { position: Int, _: View ->
                            if(position < it.first!!.size) {
                                val fullImageViewModel = PhotoViewerViewModel.create(it.first!![position].image)
                                val controller = PhotoViewerController(fullImageViewModel)
                                mainController.router.pushController(
                                        RouterTransaction.with(controller)
                                                .pushChangeHandler(VerticalChangeHandler())
                                                .popChangeHandler(VerticalChangeHandler()))
                            }
                        }

                        // Each image is copied with the signer's name as its external contact so
                        // the printed name can be shown under it; the last name is left empty.
                        recyclerView
                                .setImages(
                                        connected = isConnected,
                                        allowAuthorInfo = false,
                                        myId = userId,
                                        imagesIn = it.first!!.map { it.image.copy(
                                                externalContact = ExternalContact(firstName = it.signature.name, lastName = ""))
                                        },
                                        clearListener = onRemoveClicked,
                                        clickListener = onItemClicked)
                    }

            // Adding the subscription to compositeSubscription means it is released together with
            // the holder's other subscriptions.
            subscription.addToComposite(compositeSubscription)
        }
    }
}
