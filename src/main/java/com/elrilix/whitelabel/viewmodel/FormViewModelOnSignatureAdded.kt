/*
 * Attaches a named signature to the form field at a list position. It ensures a report exists,
 * builds a Signature owned by the field's report record, and hands it with the file name and
 * current location to SignatureAddUseCase. Any exception from that block is printed and not
 * rethrown, so the field record is still stamped dirty and saved, and sync and sub-group state are
 * still refreshed.
 */
package com.elrilix.whitelabel.viewmodel

import android.util.Log

import com.elrilix.whitelabel.domain.db.SignatureAddUseCase
import com.elrilix.whitelabel.model.Signature
import com.elrilix.whitelabel.model.SignatureOwnerType
import com.elrilix.whitelabel.viewmodel.form.FieldBackedFormFieldViewModel

suspend fun handleSignatureAdded(filename: String, name: String, position: Int, viewModel: FormViewModel): Unit = with(viewModel) {
    Log.d("FormViewModel", "onSignatureAdded $filename $name $position")
    ensureReport()
    val fieldViewModel = this.fieldViewModels.value[position] as? FieldBackedFormFieldViewModel
        ?: return
    val fieldViewModel2 = this.fieldViewModels.value[position] as FieldBackedFormFieldViewModel
    try {
        val reportField = this.reportField(fieldViewModel2, true)
        // The signature is owned by the report field through its _id and the REPORT_FIELD owner
        // type, and carries the current time and the given name.
        val signature = Signature(
            null,
            null,
            System.currentTimeMillis(),
            name,
            reportField._id,
            SignatureOwnerType.REPORT_FIELD,
            null
        )
        SignatureAddUseCase(
            signature,
            dbMetadata,
            syncManager.accountManager,
            this.locationService.currentLocation.value,
            filename
        ).run()
    } catch (e: Exception) {
        e.printStackTrace()
    }

    val fieldReport = fieldViewModel.reportField!!
    fieldReport.dirtyAt = System.currentTimeMillis()
    dbMetadata.putBlocking(fieldReport)
    updateSyncField()
    updateMaxSubGroup(fieldViewModel2)
}
