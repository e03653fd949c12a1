/*
 * Opens the app's SQLite helper directly, without the UI. It checks that every table in
 * Tables.ALL_TABLES exists, and that a Project and an Answer survive a write and a read through
 * the StorIO instance DbModule provides. The project is compared whole once its database-assigned
 * _id is copied over. The answer is compared field by field in two lists.
 */
package com.elrilix.whitelabel.db

import android.content.Context
import com.elrilix.whitelabel.dagger.DbModule
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.AnswerValue
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.Project
import com.pushtorefresh.storio.sqlite.queries.Query
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val helper = DbOpenHelper(context, context.getSharedPreferences("test", Context.MODE_PRIVATE))

    @Test
    fun createsEveryTable() {
        // Reads table names from sqlite_master; the sequence ends when moveToNext returns false,
        // and use closes the cursor afterwards.
        val names = helper.readableDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet()
        }
        // The table name is the assertion message, so a failure names the missing table.
        Tables.ALL_TABLES.forEach { assertTrue(it.TABLE_NAME, it.TABLE_NAME in names) }
    }

    @Test
    fun projectAndAnswerRoundTripThroughTheMappings() {
        // This is the StorIO instance the app's module builds, so the type mappings under test are
        // the app's own.
        val db = DbModule().provideSQLite(helper)
        // A fixed timestamp keeps the compared value independent of the clock.
        val updated = ISO8601Date(1_700_000_000_000L)
        // A null _id lets the database assign the row id on insert.
        val project = Project(null, 7L, "Harbor Tower", true, false, updated, null, listOf(3L), listOf(11L, 12L),
                listOf(21L), listOf(31L), "HT-1", "Acme", "1 Pier St", "Portland", "97201", "OR")
        db.put().`object`(project).prepare().executeAsBlocking()
        val written = Answer(null, 41L, 3L, 5L, AnswerValue.FOLLOW_UP_REQUIRED, 9L, 2, 100L, 1L, "north stair",
                "key-1", 45.5, -122.6, 10.0, 3.0, externalObservationId = 77L)
        db.put().`object`(written).prepare().executeAsBlocking()

        val projectBack = db.get().listOfObjects(Project::class.java)
                .withQuery(Query.builder().table(ProjectTable.TABLE_NAME).build()).prepare().executeAsBlocking().single()
        // The stored _id differs from the null one written, so it is copied in before the data
        // classes are compared.
        assertEquals(project.copy(_id = projectBack._id), projectBack)
        val answerBack = db.get().listOfObjects(Answer::class.java)
                .withQuery(Query.builder().table(AnswerTable.TABLE_NAME).build()).prepare().executeAsBlocking().single()
        // single() on each read requires exactly one row in the table, and _id is left out of this
        // list because the database assigns it.
        assertEquals(listOf(41L, 3L, 5L, AnswerValue.FOLLOW_UP_REQUIRED, 9L, 2, 100L, 1L, "north stair", "key-1", 77L),
                with(answerBack) { listOf(id, user, dirtyAt, answer, observationId, severity, externalQuestionId, setId, reference, clientObjectKey, externalObservationId) })
        assertEquals(listOf(45.5, -122.6, 10.0, 3.0), with(answerBack) { listOf(lat, lng, locationRadius, locationAge) })
    }
}
