package com.elrilix.whitelabel.domain.observation

import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.domain.base.BaseUseCaseWithResult
import com.elrilix.whitelabel.extensions.age
import com.elrilix.whitelabel.model.Author
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.QuestionAnswer
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.LocationService

/**
 * Ensures that a temporary observation has been fully populated and saves it to the database.
 * The current user is required to be present; the question ids of all given questions are stored
 * on the observation.
 */
class EnsureObservationUseCase(
        val dbMetadata: DbMetadataHelper,
        val locationService: LocationService,
        val accountManager: AccountManager,
        val observation: Observation,
        private val unfilteredQuestions: List<QuestionAnswer>) : BaseUseCaseWithResult<Boolean>() {

    override fun run(): Boolean {
        // Only execute on temporary observations.
        if(observation.temporary) {
            // Clearing the flag first means a second run on the same instance returns false and
            // does not save again.
            observation.temporary = false
            // Throws if no user is signed in; the observation has already been marked
            // non-temporary by then.
            val user = accountManager.getUser()!!
            val author = Author(user.id, user.username, user.firstName, user.lastName, user.companyName)
            observation.user = author
            observation.dirtyAt = System.currentTimeMillis()
            // Without a known location the coordinate fields keep whatever values they already
            // had.
            val location = locationService.currentLocation.value
            if (location != null) {
                observation.lat = location.latitude
                observation.lng = location.longitude
                observation.locationRadius = location.accuracy.toDouble()
                observation.locationAge = location.age()
            }
            // Stores every given question id, not only answered ones; a question with a null id
            // throws here.
            observation.questions = unfilteredQuestions.map { it.question.id!!.toLong() }
            // Blocks until the write completes, so callers must be off the main thread.
            dbMetadata.putBlocking(observation)
            return true
        }

        // Returning false signals that the observation was not saved
        return false
    }

}
