/*
 * Shows a form field's referenced image and title in a list row, and opens a full-screen photo
 * viewer when the loaded image is tapped. bind builds an Image from the field's imageReferenceInfo
 * and starts loading it. It also wires the note button and a touch listener that records this row
 * as focused, then picks italic or default title text. onAttach replaces the subscription
 * container, and onDetach cancels the pending image load and unsubscribes it.
 */
package com.elrilix.whitelabel.controller.form

import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import butterknife.bindOptionalView
import butterknife.bindView
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.FormController
import com.elrilix.whitelabel.controller.PhotoViewerController
import com.elrilix.whitelabel.extensions.cancelRequest
import com.elrilix.whitelabel.extensions.setImage
import com.elrilix.whitelabel.extensions.setVisible
import com.elrilix.whitelabel.extensions.showCustomNotesDialog
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.viewmodel.PhotoViewerViewModel
import com.elrilix.whitelabel.viewmodel.form.FieldBackedFormFieldViewModel
import com.elrilix.whitelabel.widget.TouchInterceptingLinearLayout
import com.squareup.picasso.Callback

import rx.subscriptions.CompositeSubscription

class ImageReferenceViewHolder(view: View, var mainController: FormController) : FormViewHolder<FieldBackedFormFieldViewModel>(view), View.OnClickListener {
    var image: Image? = null
    var compositeSubscription = CompositeSubscription()

    val imageView: ImageView by bindView(R.id.imageView)
    private val textView: TextView by bindView(R.id.tvTitle)
    private val noteButton: View? by bindOptionalView(R.id.noteButton)

    /**
     * Captured once at construction so makeTextDefault can undo the italic style on a recycled
     * row.
     */
    private val defaultTextViewTypeface: Typeface = textView.typeface

    override fun bind(viewModel: FieldBackedFormFieldViewModel) {
        super.bind(viewModel)

        applyNoteButton()

        textView.text = viewModel.title
        image = Image(null, viewModel.formField.imageReferenceInfo?.id, null, true, null, null, null, ImageOwnerType.ANSWER, viewModel.formField.imageReferenceInfo?.image, null, null, null, null, null, false, null)
        // The click listener is set only after a successful load; on error it is replaced with a
        // no-op, so tapping a failed image opens nothing.
        imageView.setImage(image!!, R.drawable.image_picker_placeholder, object : Callback.EmptyCallback() {
            override fun onSuccess() {
                imageView.setOnClickListener { this@ImageReferenceViewHolder.onClick(imageView) }
            }

            override fun onError(e: Exception) {
                imageView.setOnClickListener {  }
            }
        })

        (itemView as TouchInterceptingLinearLayout).setTouchInterceptListener {
            // Any touch inside the row marks its adapter position as the controller's focused row.
            mainController.focusedRow = this.adapterPosition
        }
        if (viewModel.useItalic())
            makeTextItalic()
        else
            makeTextDefault()
    }

    override fun onDetach() {
        imageView.cancelRequest()
        compositeSubscription.unsubscribe()
    }

    override fun onAttach() {
        // The old container is unsubscribed before being replaced, because an unsubscribed
        // CompositeSubscription immediately unsubscribes anything added to it later.
        compositeSubscription.unsubscribe()
        compositeSubscription = CompositeSubscription()
    }

    override fun onClick(v: View) {
        if (image == null) return
        mainController.router.pushController(
            RouterTransaction.with(PhotoViewerController(PhotoViewerViewModel.create(image!!)))
                .pushChangeHandler(VerticalChangeHandler())
                .popChangeHandler(VerticalChangeHandler())
        )
    }

    private fun applyNoteButton() {
        val note = viewModel?.formField?.note
        noteButton?.setVisible(!note.isNullOrEmpty())
        noteButton?.setOnClickListener {
            // The check rereads the current view model's note, but the dialog shows the note
            // captured at the last bind.
            if (!viewModel?.formField?.note.isNullOrEmpty()) {
                val title = mainController.resources!!.getString(R.string.note_dialog_title)
                mainController.showCustomNotesDialog(title, note!!)
            }
        }
    }

    /**
     * Adds italic on top of the current typeface rather than replacing it.
     */
    fun makeTextItalic() = textView.setTypeface(textView.typeface, Typeface.ITALIC)
    fun makeTextDefault() = textView.setTypeface(defaultTextViewTypeface)

}
