/*
 * Shows a form field whose value is a list of file attachments, with an add button and a list
 * widget. When bound, the add button logs an analytics event, flags the controller as needing a
 * save, stores this row's adapter position on the controller and starts the file picker. When
 * attached, the row combines the field's current value with the controller's connectivity stream
 * and skips null values. It then marks the field as required when the list is empty and, on the
 * main thread, gives the list to the widget with download, remove and cancel-upload callbacks,
 * each confirmed by a dialog.
 */
package com.elrilix.whitelabel.controller.form

import android.graphics.Typeface
import android.view.View
import android.widget.Button
import butterknife.bindView
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.controller.FormController
import com.elrilix.whitelabel.extensions.addToComposite
import com.elrilix.whitelabel.extensions.showDialog
import com.elrilix.whitelabel.model.FileAttachment
import com.elrilix.whitelabel.model.User
import com.elrilix.whitelabel.util.CombinePair
import com.elrilix.whitelabel.viewmodel.form.FieldBackedFormFieldViewModel
import com.elrilix.whitelabel.widget.FileAttachmentRecyclerView
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onError

class FileAttachmentsViewHolder(
    view: View,
    override var mainController: FormController,
    var user: User?
) : FieldBackedViewHolder(view, mainController) {
    val container: FileAttachmentRecyclerView by bindView(R.id.container)
    val btnAdd: Button by bindView(R.id.btnAdd)
    /**
     * This is read when the holder is built, before anything can make it italic, so that
     * makeTextDefault can put back the original face.
     */
    private val defaultBtnAddTypeface = btnAdd.typeface

    override fun bind(viewModel: FieldBackedFormFieldViewModel) {
        super.bind(viewModel)
        container.setRecycledViewPool(mainController.fileAttachmentsRecycledViewPool)
        btnAdd.setText(R.string.add_new_file)
        btnAdd.setOnClickListener {
            mainController.viewModel.analytics.eventTapMobileFormAddFiles(mainController.viewModel.form.id.toString())
            mainController.viewSaveNeeded = true
            // This is set before initiateFilePicker so the controller has this row's position when
            // the picker starts.
            mainController.rowListener = adapterPosition
            mainController.initiateFilePicker()
        }

    }

    override fun makeTextItalic() {
        super.makeTextItalic()
        // The italic style is applied on top of the button's current typeface rather than a fixed
        // family.
        btnAdd.setTypeface(btnAdd.typeface, Typeface.ITALIC)
    }

    override fun makeTextDefault() {
        super.makeTextDefault()
        btnAdd.setTypeface(defaultBtnAddTypeface)
    }


    override fun onAttach() {
        super.onAttach()
        viewModel?.let { viewModel ->
            Observable.combineLatest(viewModel.currentValue.asObservable(),
                    mainController.connected.asObservable(), CombinePair())
                    .filter {
                        // Dropping nulls matters because the map below casts the value to a list,
                        // and that cast would throw on null.
                        it.first != null
                    }.map { value ->
                        value.let {

                            // An empty attachment list marks the field as required
                            markRequiredField((value.first as List<*>).isEmpty())
                        }
                        // combineLatest emits only after both sources have emitted, and it emits
                        // again when either changes. A change in connectivity alone therefore
                        // redraws the list, although the subscriber uses only the list.
                        value as Pair<List<FileAttachment>, Boolean>
                    }.observeOn(AndroidSchedulers.mainThread())
                    .onError { it.printStackTrace() }
                    .subscribe { combined ->

                        container.setFiles(combined.first as List<FileAttachment>,
                                { position, _ ->
                                    mainController.showDialog("Download File?", "Tap OK to confirm you wish to download this File.",
                                            "Ok", {
                                        // The position indexes the list from this emission, which
                                        // is the list the widget was given.
                                        mainController.initiateFileDownload(combined.first[position]._id)
                                    }, "Cancel")
                                },
                                { position ->
                                    mainController.viewModel.analytics.eventTapMobileFormRemoveFiles(mainController.viewModel.form.id.toString())
                                    mainController.showDialog("Remove File?", "Tap OK to confirm you wish to delete this File.",
                                            "Ok", {
                                        // adapterPosition identifies the form row, while the
                                        // indexed entry identifies which file in that row is
                                        // removed.
                                        mainController.viewModel.onFileRemoved(adapterPosition, combined.first[position])
                                    }, "Cancel")
                                },
                                { position ->
                                    mainController.showDialog("Cancel file upload?", "Tap OK to confirm you wish to cancel current file upload.",
                                            "Ok", {
                                        mainController.viewModel.onFileUploadCancel(adapterPosition, combined.first[position])
                                    }, "Cancel")
                                })

                    }.addToComposite(compositeSubscription)
        }
    }
}
