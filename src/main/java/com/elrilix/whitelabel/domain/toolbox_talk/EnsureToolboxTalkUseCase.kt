/*
 * Turns a temporary toolbox talk into a permanent one: it clears the flag, stamps dirtyAt,
 * attaches the current location when one is known and saves the talk through dbMetadata. A talk
 * that is already permanent is left untouched, so repeated runs do nothing after the first.
 */
package com.elrilix.whitelabel.domain.toolbox_talk

import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.domain.base.BaseUseCase
import com.elrilix.whitelabel.extensions.age
import com.elrilix.whitelabel.model.ToolboxTalk
import com.elrilix.whitelabel.util.LocationService

class EnsureToolboxTalkUseCase(val talk: ToolboxTalk,
                               val locationService: LocationService,
                               val dbMetadata: DbMetadataHelper)
    : BaseUseCase() {

    override fun run() {

        // If it's temporary, we need to put it
        if (talk.temporary) {

            // Make permanent
            talk.temporary = false
            talk.dirtyAt = System.currentTimeMillis()

            // Store the location
            val location = locationService.currentLocation.value
            // With no location value, the talk keeps whatever lat, lng, radius and age it already
            // had.
            location?.let {
                talk.lat = it.latitude
                talk.lng = it.longitude
                talk.locationRadius = it.accuracy.toDouble()
                talk.locationAge = it.age()
            }

            // Save to DB.
            dbMetadata.putBlocking(talk)
        }
    }
}
