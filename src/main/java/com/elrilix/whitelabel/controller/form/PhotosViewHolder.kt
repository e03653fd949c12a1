/*
 * Shows a form field's photos in an image container with an add button. bind wires the button to
 * the controller's multi-image picker and shares the controller's recycled view pool. onAttach
 * redraws the container from the field's image list and the controller's connectivity flag.
 * Removal and viewing are routed back through the controller.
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
import com.elrilix.whitelabel.extensions.addToComposite
import com.elrilix.whitelabel.extensions.showDialog
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.User
import com.elrilix.whitelabel.util.CombinePair
import com.elrilix.whitelabel.viewmodel.PhotoViewerViewModel
import com.elrilix.whitelabel.viewmodel.form.FieldBackedFormFieldViewModel
import com.elrilix.whitelabel.widget.SyncMultiImageContainerRecycled

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onError

class PhotosViewHolder(view: View, override var mainController: FormController, var user: User?) : FieldBackedViewHolder(view, mainController) {

    val container : SyncMultiImageContainerRecycled by bindView(com.google.android.material.R.id.container)
    val btnAdd: Button by bindView(R.id.btnAdd)
    /**
     * Saved before any styling so makeTextDefault can undo the italic set by makeTextItalic.
     */
    private val defaultBtnAddTypeface: Typeface = btnAdd.typeface

    override fun bind(viewModel: FieldBackedFormFieldViewModel) {
        super.bind(viewModel)
        btnAdd.setText(R.string.add_new_photo)
        // Before opening the picker, this flags that the controller needs a save and stores this
        // row's adapter position in rowListener.
        btnAdd.setOnClickListener {
            mainController.viewModel.analytics.eventTapMobileFormAddPhoto(mainController.viewModel.form.id.toString())
            mainController.viewSaveNeeded = true
            mainController.rowListener = adapterPosition
            mainController.pickMultipleImage(true, true)
        }
        // The pool belongs to the controller, so image views can be reused across photo rows.
        container.setRecycledViewPool(mainController.imagesRecycledViewPool)
        container.isInForm = true
    }

    override fun makeTextItalic() {
        super.makeTextItalic()
        btnAdd.setTypeface(btnAdd.typeface, Typeface.ITALIC)
    }

    override fun makeTextDefault() {
        super.makeTextDefault()
        btnAdd.setTypeface(defaultBtnAddTypeface)
    }

    override fun onAttach() {
        super.onAttach()
        viewModel?.apply {
            // Once both sources have emitted, this redraws whenever either the image list or
            // connectivity changes. Null lists are skipped, and an empty list marks the field as
            // required-missing. user must be non-null by then, because its id is read with !!. The
            // remove callback asks for confirmation and, only on OK, passes this row's adapter
            // position and the tapped image to onImageRemoved. A tap pushes a
            // PhotoViewerController for that image with vertical transitions both ways. Errors are
            // only printed.
            Observable.combineLatest(currentValue.asObservable(), mainController.connected.asObservable(),
                CombinePair()
            )
                .filter { it.first != null }
                .map{ markRequiredField((it.first as List<Image>).isEmpty()).run { it as Pair<List<Image>, Boolean> } }
                .observeOn(AndroidSchedulers.mainThread())
                .onError { it.printStackTrace() }
                .subscribe { it ->
                    container.setImages(
                        connected = it.second,
                        allowAuthorInfo = false, myId = user!!.id, imagesIn = it.first,
                        clearListener = { position ->
                            mainController.viewModel.analytics.eventTapMobileFormRemovePhoto(mainController.viewModel.form.id.toString())
                            mainController.showDialog("Remove Photo?",
                                "Are you sure you want to remove this photo?",
                                "OK",
                                { mainController.viewModel.onImageRemoved(adapterPosition, it.first[position]) },
                                "Cancel")
                        },
                        clickListener = { position, imageView ->
                            mainController.router.pushController(
                                RouterTransaction.with(PhotoViewerController(
                                    PhotoViewerViewModel.create(it.first[position]))
                                )
                                    .pushChangeHandler(VerticalChangeHandler())
                                    .popChangeHandler(VerticalChangeHandler())
                            )
                        })
                }
                .addToComposite(compositeSubscription)
        }
    }
}
