/*
 * Predicate that is true when an Answer has a non-null externalObservationId.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.Answer

internal object AnswerHasExternalObservationId : (Answer) -> Boolean {
    override fun invoke(it: Answer): Boolean {
        return it.externalObservationId != null
    }
}
