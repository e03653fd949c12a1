/*
 * Deletes a signature image from the form field at a list position through SignatureRemoveUseCase,
 * then marks the field's record dirty with the current time, saves it and refreshes sync state. A
 * position that is not field-backed returns before any change.
 */
package com.elrilix.whitelabel.viewmodel

import android.util.Log

import com.elrilix.whitelabel.domain.db.SignatureRemoveUseCase
import com.elrilix.whitelabel.model.SignatureImage
import com.elrilix.whitelabel.viewmodel.form.FieldBackedFormFieldViewModel

suspend fun handleSignatureRemoved(fieldPosition: Int, viewModel: FormViewModel, signature: SignatureImage): Unit = with(viewModel) {
    Log.d("FormViewModel", "onSignatureRemoved $fieldPosition")
    val fieldViewModel =
        this.fieldViewModels.value[fieldPosition] as? FieldBackedFormFieldViewModel ?: return
    SignatureRemoveUseCase(signature, dbMetadata).run()
    val fieldReport = fieldViewModel.reportField!!
    fieldReport.dirtyAt = System.currentTimeMillis()
    dbMetadata.putBlocking(fieldReport)
    updateSyncField()
}
