/*
 * Predicate that is true when an ExternalUser's email is not null.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.ExternalUser

internal object ExternalUserHasEmail : (ExternalUser) -> Boolean {
    override fun invoke(it: ExternalUser): Boolean {
        return it.email != null
    }
}
