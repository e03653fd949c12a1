/*
 * Predicate that is true when a CorrectiveAction has a non-null externalAnswerId value.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.CorrectiveAction

internal object CorrectiveActionHasExternalAnswerId : (CorrectiveAction) -> Boolean {
    override fun invoke(it: CorrectiveAction): Boolean {
        return it.externalAnswerId != null
    }
}
