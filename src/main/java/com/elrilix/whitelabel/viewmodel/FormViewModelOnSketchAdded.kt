/*
 * Stores a new sketch for the form field at a list position by writing directly to dbMetadata
 * rather than through a use case. After ensuring a report exists, it saves a Sketch owned by the
 * field's report record. It then saves an Image owned by that sketch, carrying the file name, the
 * signed-in user as author and the current location. The field record is then stamped dirty and
 * saved, and sub-group state is refreshed before sync state.
 */
package com.elrilix.whitelabel.viewmodel

import android.util.Log

import com.elrilix.whitelabel.extensions.age
import com.elrilix.whitelabel.model.Author
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.Sketch
import com.elrilix.whitelabel.model.SketchOwnerType
import com.elrilix.whitelabel.viewmodel.form.FieldBackedFormFieldViewModel

suspend fun handleSketchAdded(filename: String, name: String, position: Int, viewModel: FormViewModel): Unit = with(viewModel) {
    Log.d("FormViewModel", "onSketchAdded $filename $name $position")
    ensureReport()
    val fieldViewModel = this.fieldViewModels.value[position] as? FieldBackedFormFieldViewModel
        ?: return
    val fieldViewModel2 = this.fieldViewModels.value[position] as FieldBackedFormFieldViewModel
    val reportField = this.reportField(fieldViewModel2, true)
    val user = syncManager.accountManager.user!!
    val author = Author(user.id, user.username, user.firstName, user.lastName, user.companyName)
    val sketch =
        Sketch(
            null,
            null,
            System.currentTimeMillis(),
            name,
            reportField._id,
            SketchOwnerType.REPORT_FIELD,
            null
        )
    // The sketch is saved first, and the image below reads sketch._id as its owner only after this
    // write.
    dbMetadata.putBlocking(sketch)
    // The location may be null, and then latitude, longitude, accuracy and age all go into the
    // image as null.
    val location = this.locationService.currentLocation.value
    val image = Image(
        null,
        null,
        System.currentTimeMillis(),
        true,
        author,
        null,
        sketch._id,
        ImageOwnerType.SKETCH,
        null,
        location?.latitude,
        location?.longitude,
        location?.accuracy?.toDouble(),
        location?.age(),
        null,
        false,
        filename
    )
    dbMetadata.putBlocking(image)
    val fieldReport = fieldViewModel.reportField!!
    fieldReport.dirtyAt = System.currentTimeMillis()
    dbMetadata.putBlocking(fieldReport)
    updateMaxSubGroup(fieldViewModel2)
    updateSyncField()
}
