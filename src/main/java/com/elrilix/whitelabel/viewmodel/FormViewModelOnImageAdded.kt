/*
 * Records a newly attached image against the form field at a list position. It makes sure a report
 * exists, then gets the field's stored record and stores the image through ImageAddUseCase.
 * Finally it stamps that record dirty, saves it, and refreshes sync and sub-group state.
 */
package com.elrilix.whitelabel.viewmodel

import android.util.Log

import com.elrilix.whitelabel.domain.db.ImageAddUseCase
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.viewmodel.form.FieldBackedFormFieldViewModel

suspend fun handleImageAdded(filename: String, position: Int, viewModel: FormViewModel): Unit = with(viewModel) {
    Log.d("FormViewModel", "onImageAdded $filename $position")
    ensureReport()
    val fieldViewModel = this.fieldViewModels.value[position] as? FieldBackedFormFieldViewModel
        ?: return
    // The returned record's _id becomes the owner of the new image, with REPORT_FIELD as the owner
    // type.
    val reportField = this.reportField(fieldViewModel, true)
    ImageAddUseCase(
        dbMetadata, syncManager.accountManager, this.locationService.currentLocation.value,
        filename, reportField._id!!, ImageOwnerType.REPORT_FIELD, true
    ).run()

    val fieldReport = fieldViewModel.reportField!!
    fieldReport.dirtyAt = System.currentTimeMillis()
    dbMetadata.putBlocking(fieldReport)
    updateSyncField()
    updateMaxSubGroup(fieldViewModel)
}
