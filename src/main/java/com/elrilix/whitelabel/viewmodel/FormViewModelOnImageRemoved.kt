/*
 * Deletes an image from the form field at a list position through ImageRemoveUseCase, then stamps
 * the field's record with the current time in dirtyAt, saves it and refreshes sync state.
 */
package com.elrilix.whitelabel.viewmodel

import android.util.Log

import com.elrilix.whitelabel.domain.db.ImageRemoveUseCase
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.viewmodel.form.FieldBackedFormFieldViewModel

suspend fun handleImageRemoved(fieldPosition: Int, viewModel: FormViewModel, image: Image): Unit = with(viewModel) {
    Log.d("FormViewModel", "onImageRemoved $fieldPosition")
    // A position holding a view model that is not field-backed ends the call before anything is
    // removed.
    val fieldViewModel =
        this.fieldViewModels.value[fieldPosition] as? FieldBackedFormFieldViewModel ?: return
    ImageRemoveUseCase(image, dbMetadata).run()
    val fieldReport = fieldViewModel.reportField!!
    fieldReport.dirtyAt = System.currentTimeMillis()
    dbMetadata.putBlocking(fieldReport)
    updateSyncField()
}
