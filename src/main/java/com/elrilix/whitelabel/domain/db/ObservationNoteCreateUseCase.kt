/*
 * Builds an unsaved note with an empty body for an observation, authored by the given user and
 * linked through the observation's _id and id; visibility comes from the caller and nothing is
 * stored.
 */
package com.elrilix.whitelabel.domain.db

import com.elrilix.whitelabel.domain.base.BaseUseCaseWithResult
import com.elrilix.whitelabel.model.Author
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.ObservationNote
import com.elrilix.whitelabel.model.User

class ObservationNoteCreateUseCase(val me: User?,
                                   var observation: Observation,
                                   val isVisible: Boolean) : BaseUseCaseWithResult<ObservationNote>() {
    override fun run(): ObservationNote {
        // The !! on me throws when no user is given; the two timestamps are taken by separate
        // clock reads and can differ by a millisecond.
        return ObservationNote(
                visible = isVisible,
                author = Author(id = me!!.id, userName = me.username, firstName = me.firstName, lastName = me.lastName, companyName = me.companyName),
                observationId = observation._id,
                observationApiId = observation.id,
                createdAt = ISO8601Date(System.currentTimeMillis()),
                updatedAt = ISO8601Date(System.currentTimeMillis()),
                body = "")
    }

}
