/*
 * Handles removing a sketch from a form field. The image and sketch records are flagged deleted
 * and time-stamped, the owning report field is marked dirty, and each is written to dbMetadata
 * before updateSyncField runs.
 */
package com.elrilix.whitelabel.viewmodel

import android.util.Log

import com.elrilix.whitelabel.model.SketchImage
import com.elrilix.whitelabel.viewmodel.form.FieldBackedFormFieldViewModel

internal suspend fun handleSketchRemoved(fieldPosition: Int, viewModel: FormViewModel, sketchImage: SketchImage): Unit = with(viewModel) {
    Log.d("FormViewModel", "onSketchRemoved $fieldPosition")
    val formFieldViewModel = fieldViewModels.value[fieldPosition] as? FieldBackedFormFieldViewModel
    // A position without a field-backed view model is ignored and nothing is written.
    if (formFieldViewModel == null) {
        return
    }

    sketchImage.image.apply {
        isDeleted = true
        dirtyAt = System.currentTimeMillis()
        dbMetadata.putBlocking(this)
    }
    sketchImage.sketch.apply {
        isDeleted = true
        dirtyAt = System.currentTimeMillis()
        dbMetadata.putBlocking(this)
    }
    // Throws if the view model has no report field yet.
    formFieldViewModel.reportField!!.apply {
        dirtyAt = System.currentTimeMillis()
        dbMetadata.putBlocking(this)
    }
    updateSyncField()
}
