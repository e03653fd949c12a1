/*
 * Form row for a sketch field: bind wires an add button that opens the sketch editor, and onAttach
 * keeps a multi-image container in step with the field's list of sketches. The add click logs an
 * analytics event, sets the controller's viewSaveNeeded flag, stores this row in rowListener, then
 * pushes SketchController with vertical transitions both ways. While attached, the field's current
 * value and the controller's connectivity are combined, and each non-null emission updates the
 * required marker and redraws the container. The container's callbacks send removals through a
 * confirmation dialog to the form view model and send taps to a photo viewer.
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
import com.elrilix.whitelabel.controller.SketchController
import com.elrilix.whitelabel.extensions.addToComposite
import com.elrilix.whitelabel.extensions.showDialog
import com.elrilix.whitelabel.model.ExternalContact
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.SketchImage
import com.elrilix.whitelabel.model.User
import com.elrilix.whitelabel.util.CombinePair
import com.elrilix.whitelabel.viewmodel.PhotoViewerViewModel
import com.elrilix.whitelabel.viewmodel.SketchViewModel
import com.elrilix.whitelabel.viewmodel.form.FieldBackedFormFieldViewModel
import com.elrilix.whitelabel.widget.SyncMultiImageContainerRecycled
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onError

class SketchViewHolder constructor(view: View, override var mainController: FormController, var user: User?) :
        FieldBackedViewHolder(view, mainController) {
    val container: SyncMultiImageContainerRecycled by bindView(com.google.android.material.R.id.container)
    val btnAdd: Button by bindView(R.id.btnAdd)
    /**
     * Captured once at construction so that makeTextDefault can restore the typeface that
     * makeTextItalic replaced.
     */
    private val defaultBtnAddTypeface = btnAdd.typeface

    override fun bind(viewModel: FieldBackedFormFieldViewModel) {
        super.bind(viewModel)
        btnAdd.setText(R.string.add_sketch)
        btnAdd.setOnClickListener({
            mainController.viewModel.analytics.eventTapMobileFormAddSketch(mainController.viewModel.form.id.toString())
            mainController.viewSaveNeeded = true
            // adapterPosition is read when the click happens, not when the row is bound, so the
            // controller gets the row's current position even if rows have moved since bind.
            mainController.rowListener = adapterPosition
            mainController.router.pushController(RouterTransaction.with(SketchController(
                    SketchViewModel.create(),
                    mainController))
                    .pushChangeHandler(VerticalChangeHandler())
                    .popChangeHandler(VerticalChangeHandler()))
        })
        // Every sketch row uses the controller's one recycled view pool, so image views can be
        // reused across rows.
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

        viewModel?.let {
            // combineLatest emits nothing until both the field value and connectivity have
            // emitted, then emits again on each change of either. CombinePair packs them as
            // (value, connected), and null values are dropped before any UI work. In subscribe,
            // each image is copied with an ExternalContact whose name is the sketch's name, giving
            // showPrintedName a name to show for each image.
            val holderSubscription = Observable.combineLatest(
                    it.currentValue.asObservable(),
                    mainController.connected.asObservable(),
                    CombinePair<Any?, Boolean>())
                    .filter { (images) -> images != null }
                    .map { pair ->
                        markRequiredField((pair.first as List<SketchImage>).isEmpty())
                        // An empty list passes true to markRequiredField. The same pair is then
                        // cast to a typed pair so that subscribe can split it into images and
                        // connected.
                        return@map pair as Pair<List<SketchImage>, Boolean>
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .onError { it.printStackTrace() }
                    .subscribe {
                        (images, connected) ->

                        container.showPrintedName(true)
                                .setImages(
                                        connected!!,
                                        false,
                                        user!!.id!!,
                                        images!!.map { img ->
                                            return@map img.image.copy(
                                                    externalContact = ExternalContact(-1L, null, -1L, img.sketch.name!!, "", null, null)
                                            )
                                        },
                                        {
                                            // The analytics event fires on every remove tap, but
                                            // the dialog appears only when index falls inside the
                                            // images list from this emission. With two images,
                                            // index 1 asks and index 2 does nothing.
                                            index ->
                                            mainController.viewModel.analytics.eventTapMobileFormRemoveSketch(mainController.viewModel.form.id.toString())
                                            if (index < images.size) {
                                                mainController.showDialog("Remove Sketch?", "Are you sure you want to remove this sketch?", "OK", {
                                                    // On OK, the form view model receives this row's
                                                    // adapter position and the SketchImage itself, not
                                                    // its index.
                                                    mainController.viewModel.onSketchRemoved(adapterPosition, images[index])
                                                }, "Cancel")
                                            }
                                        },
                                        { index, _ ->
                                            if (index < images.size) {
                                                // Opens the viewer on images[index].image, the
                                                // original Image rather than the copy that carries
                                                // the sketch-name contact shown in the container.
                                                mainController.router.pushController(RouterTransaction.with(
                                                        PhotoViewerController(PhotoViewerViewModel.create(
                                                                images[index].image)))
                                                        .pushChangeHandler(VerticalChangeHandler())
                                                        .popChangeHandler(VerticalChangeHandler()))
                                            }
                                        })
                    }
            // Kept in compositeSubscription; without this, nothing would hold the subscription or
            // be able to unsubscribe it.
            addToComposite(holderSubscription, compositeSubscription)
        }
    }
}
