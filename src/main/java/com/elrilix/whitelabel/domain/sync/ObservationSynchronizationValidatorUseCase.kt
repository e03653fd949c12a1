/*
 * Loads the observation named by an OBSERVATION synchronization record with a blocking StorIO read
 * and returns it only if the current user may see it.
 */
package com.elrilix.whitelabel.domain.sync

import com.elrilix.whitelabel.db.ObservationTable
import com.elrilix.whitelabel.domain.base.BaseUseCaseWithResult
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.pushtorefresh.storio.sqlite.StorIOSQLite

class ObservationSynchronizationValidatorUseCase(
    val synchronization: Synchronization,
    val db: StorIOSQLite,
    val userId: Long
) : BaseUseCaseWithResult<Observation?>() {
    override fun run(): Observation? {
        // An observation owned by another user is not returned
        return when (synchronization.type) {
            SynchronizationType.OBSERVATION -> {
                // Yields null when both ids are null or no row matches.
                val observation = queryObservation(synchronization.localId, synchronization.externalId)
                        ?: return null
                // A null user passes this check. Only a differing user id drops the observation:
                // user id 7 with userId 5 gives null.
                return if (observation.user != null && observation.user?.id != userId) {
                    null
                } else {
                    observation
                }
            }
            else -> null
        }
    }

    private fun queryObservation(id: Long?, externalId: Long?): Observation? {
        // The local id takes precedence, so a record carrying both ids is looked up by local id
        // only.
        return when {
            id != null -> db.getBlocking(Observation::class.java, ObservationTable.idQuery(id))
            externalId != null -> db.getBlocking(Observation::class.java, ObservationTable.externalIdQuery(externalId))
            else -> null
        }
    }
}
