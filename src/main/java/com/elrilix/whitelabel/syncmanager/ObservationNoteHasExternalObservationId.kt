/*
 * Predicate that is true when an ObservationNote has a non-null externalObservationId value.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.ObservationNote

internal object ObservationNoteHasExternalObservationId : (ObservationNote) -> Boolean {
    override fun invoke(it: ObservationNote): Boolean {
        return it.externalObservationId != null
    }
}
