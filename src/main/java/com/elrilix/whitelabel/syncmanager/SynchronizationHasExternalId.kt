/*
 * Predicate that is true when a Synchronization has a non-null externalId value.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.synchelper.model.Synchronization

internal object SynchronizationHasExternalId : (Synchronization) -> Boolean {
    override fun invoke(it: Synchronization): Boolean {
        return it.externalId != null
    }
}
