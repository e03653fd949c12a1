/*
 * Saves the edited state of a toolbox talk, its notes, signatures and photos, together with the
 * current location. A temporary talk is first made permanent only if at least one note has text.
 * Otherwise it stays temporary and nothing is written.
 */
package com.elrilix.whitelabel.domain.toolbox_talk

import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.domain.base.BaseUseCase
import com.elrilix.whitelabel.extensions.age
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.Signature
import com.elrilix.whitelabel.model.ToolboxNote
import com.elrilix.whitelabel.model.ToolboxTalk
import com.elrilix.whitelabel.util.LocationService
import rx.lang.kotlin.onError

class UpdateToolboxTalkUseCase(val talk: ToolboxTalk,
                               val notes: List<ToolboxNote>,
                               val signatures: List<Signature>,
                               val images: List<Image>,
                               val locationService: LocationService,
                               val dbMetadata: DbMetadataHelper) : BaseUseCase() {

    override fun run() {

        // Def temp determines if we'll save later
        // Has note (active)
        val hasNote = notes.any { it.text.isNotEmpty() }

        // Ensure talk is inserted
        if (hasNote && talk.temporary) {
            // This must run before the save check below, because it clears talk.temporary and so
            // lets the same call save the talk.
            EnsureToolboxTalkUseCase(talk, locationService, dbMetadata).run()
        }

        // Current location
        val location = locationService.currentLocation.value

        // Update
        val updatedTalk = talk.copy(
                dirtyAt = System.currentTimeMillis(),
                lat = location?.latitude,
                lng = location?.longitude,
                locationAge = location?.age(),
                locationRadius = location?.accuracy?.toDouble(),
                notes = notes,
                signatures = signatures,
                photos = images
        )

        // Save
        if (!talk.temporary) {
            // The copy is saved, not talk itself. When no location is known, the copy's lat, lng,
            // radius and age are null.
            dbMetadata.putAsObservable(updatedTalk).onError { it.printStackTrace() }.subscribe({ }, { })
        }
    }
}
