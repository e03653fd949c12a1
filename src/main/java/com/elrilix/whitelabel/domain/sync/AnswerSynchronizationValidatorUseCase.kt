/*
 * Checks that the answer named by a synchronization record exists locally and pairs it with its
 * parent observation, using blocking StorIO reads. run finds the answer by local or external id.
 * It then looks up the observation through the ids stored on that answer, and applies a user
 * ownership check before building the pair.
 */
package com.elrilix.whitelabel.domain.sync

import com.elrilix.whitelabel.db.AnswerTable
import com.elrilix.whitelabel.db.ObservationTable
import com.elrilix.whitelabel.domain.base.BaseUseCaseWithResult
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.pushtorefresh.storio.sqlite.StorIOSQLite

class AnswerSynchronizationValidatorUseCase(
    val synchronization: Synchronization,
    val db: StorIOSQLite,
    val userId: Long
) : BaseUseCaseWithResult<Pair<Observation?, Answer?>>() {
    /**
     * Any non-ANSWER synchronization returns null itself, while a missing answer or observation
     * gives Pair(null, null).
     */
    override fun run(): Pair<Observation?, Answer?>? {
        // Missing rows yield empty results; an observation owned by another user is left out
        return when (synchronization.type) {
            SynchronizationType.ANSWER -> {
                val answer = queryAnswer(synchronization.localId, synchronization.externalId) ?: return Pair(null, null)
                val observation = queryObservation(answer.observationId, answer.externalObservationId)
                    ?: return Pair(null, null)
                // An observation with no user counts as the caller's own. Only a set user with a
                // different id hides the observation, and the answer is still returned.
                return if (observation.user != null && observation.user?.id != userId) {
                    Pair(null, answer)
                } else {
                    Pair(observation, answer)
                }
            }
            else -> null
        }
    }

    private fun queryAnswer(id: Long?, externalId: Long?): Answer? {
        // The local id wins when both ids are set; with neither, no query is built and the method
        // returns null.
        val idQuery = when {
            id != null -> AnswerTable.idQuery(id)
            externalId != null -> AnswerTable.externalIdQuery(externalId)
            else -> null
        } ?: return null

        return db.getBlocking(Answer::class.java, idQuery)
    }

    private fun queryObservation(id: Long?, externalId: Long?): Observation? {
        val idQuery = when {
            id != null -> ObservationTable.idQuery(id)
            externalId != null -> ObservationTable.externalIdQuery(externalId)
            else -> null
        } ?: return null
        return db.getBlocking(Observation::class.java, idQuery)
    }
}
