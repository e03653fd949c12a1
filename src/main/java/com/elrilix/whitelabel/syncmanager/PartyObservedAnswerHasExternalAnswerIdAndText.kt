/*
 * Predicate that is true only when externalAnswerId is non-null and text has at least one
 * character.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.PartyObservedAnswer

internal object PartyObservedAnswerHasExternalAnswerIdAndText : (PartyObservedAnswer) -> Boolean {
    override fun invoke(it: PartyObservedAnswer): Boolean {
        return it.externalAnswerId != null && it.text.isNotEmpty()
    }
}
