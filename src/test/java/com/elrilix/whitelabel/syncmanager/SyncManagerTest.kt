package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.App
import com.elrilix.whitelabel.BackendRule
import com.elrilix.whitelabel.dagger.DbModule
import com.elrilix.whitelabel.db.AnswerTable
import com.elrilix.whitelabel.db.CategoryTable
import com.elrilix.whitelabel.db.FormTable
import com.elrilix.whitelabel.db.ObservationTable
import com.elrilix.whitelabel.db.ProjectTable
import com.elrilix.whitelabel.db.QuestionTable
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.AnswerValue
import com.elrilix.whitelabel.model.Category
import com.elrilix.whitelabel.model.Form
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.MinimalProject
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.model.Question
import com.elrilix.whitelabel.model.Report
import com.elrilix.whitelabel.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The sync engine as App's graph builds and starts it, against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class SyncManagerTest {
    @get:Rule val backend = BackendRule()
    /**
     * This is the sync manager from the App graph, not a separately built one.
     */
    private val syncManager = (RuntimeEnvironment.getApplication() as App).syncManager
    private val db = syncManager.db

    /** What LoginViewModel.saveSession stores for cuser. */
    @Before
    fun logIn() {
        // This runs before each test, so every fetch is made as cuser.
        val token = syncManager.service.getToken("cuser", "field-pass-1").toBlocking().single().token
        syncManager.accountManager.token = token
        syncManager.accountManager.user = syncManager.service.getUser(token).toBlocking().single()
    }

    @Test
    fun fetchDataFillsTheLocalTables() {
        // fetchData returns before the fetch finishes, which is why the test waits below.
        syncManager.fetchData()
        val fetches = syncManager.fetchDataManager
        // The loading screen waits for no fetch pending or in progress.
        waitFor("the first fetch") {
            // A count alone could match before the fetch settles. The wait also needs nothing
            // pending and nothing in progress.
            db.getListBlocking(Question::class.java, QuestionTable.ALL_QUERY).size == 234 &&
                    !fetches.fetchesPending.value && fetches.fetchesInProgress.value.isEmpty()
        }
        // An error on any fetch would leave this set non-empty.
        assertEquals(emptySet<Any>(), fetches.fetchesWithErrors.value)
        // Project 3 is assigned to other users and project 4 is inactive.
        assertEquals(setOf("Maple Street Townhomes", "Harbor View Apartments"),
                db.getListBlocking(Project::class.java, ProjectTable.ALL_QUERY).map { it.name }.toSet())
        assertEquals(setOf("Daily Site Inspection", "Incident Report"),
                db.getListBlocking(Form::class.java, FormTable.ALL_QUERY).map { it.name }.toSet())
        assertEquals(backend.server.rows("categories").map { it["name"].asString }.toSet(),
                db.getListBlocking(Category::class.java, CategoryTable.ALL_QUERY).map { it.name }.toSet())
        // Ids above 200 come on the second page; the bundled questions were replaced by the server's.
        assertEquals((1L..234L).toSet(), db.getListBlocking(Question::class.java, QuestionTable.ALL_QUERY).map { it.id }.toSet())
    }

    @Test
    fun formsComeFromTheirFirstPageWhenTheReportsPagedFirst() {
        val fetches = syncManager.fetchDataManager
        // The reports' chain of the same group has stored its first page before the forms' chain starts.
        fetches.pagesMap!![Report::class] = 1
        fetches.fetchFormsAndReports()
        waitFor("the forms") {
            db.getListBlocking(Form::class.java, FormTable.ALL_QUERY).map { it.name }.toSet() == setOf("Daily Site Inspection", "Incident Report")
        }
    }

    @Test
    fun dirtyRowsArePostedAndTheirRootReportedSynchronised() {
        val dbMetadata = DbModule().provideDbMetadataHelper(db, syncManager.sharedPrefs)
        // As EnsureObservationUseCase leaves a started observation (no longer temporary, dirty) and
        // the observation screen hands it to the sync helper.
        val observation = Observation(null, null, System.currentTimeMillis(), null, ISO8601Date(System.currentTimeMillis()), null,
                MinimalProject(1L, "Maple Street Townhomes"), Category(null, 1L, true, null, "Fall Protection"),
                "obs-key-1", false, null, null, null, null, listOf(1L, 5L))
        dbMetadata.putBlocking(observation)
        syncManager.syncHelper.updateRootObject(observation)
        // The server id is set only once the post succeeds, so the test waits until it is
        // non-null.
        waitFor("the observation's id") { db.getBlocking(Observation::class.java, ObservationTable.idQuery(observation._id!!))?.id != null }
        val externalObservationId = db.getBlocking(Observation::class.java, ObservationTable.idQuery(observation._id!!))!!.id

        // As the observation screen saves an answered question.
        val answer = Answer(null, null, syncManager.accountManager.user!!.id, System.currentTimeMillis(), AnswerValue.FOLLOW_UP_REQUIRED,
                observation._id, 2, 5L, 1L, "north stair", "answer-key-1", null, null, null, null)
        dbMetadata.putBlocking(answer)
        syncManager.syncHelper.updateRootObject(answer)
        waitFor("the answer's id") { db.getBlocking(Answer::class.java, AnswerTable.idQuery(answer._id!!))?.id != null }
        val posted = db.getBlocking(Answer::class.java, AnswerTable.idQuery(answer._id!!))!!
        // A null dirtyAt means the answer was posted and is no longer dirty.
        assertEquals(listOf(null, externalObservationId), listOf(posted.dirtyAt, posted.externalObservationId))

        // Only page 1 is read. single() fails if the posted answer is missing or duplicated there.
        val served = syncManager.service.getAnswers(1, null).toBlocking().single().results.single { it.id == posted.id }
        assertEquals(listOf("answer-key-1", AnswerValue.FOLLOW_UP_REQUIRED, 5L, externalObservationId),
                listOf(served.clientObjectKey, served.answer, served.externalQuestionId, served.externalObservationId))
        // The sync helper's status pass (every 30 s) tells the server once the whole observation is synced.
        waitFor("the observation's synchronised status", 90_000) {
            backend.server.rows("observations").single { it["client_object_key"].asString == "obs-key-1" }["synchronised"].asBoolean
        }
    }
}
