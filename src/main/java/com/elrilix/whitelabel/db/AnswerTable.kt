/*
 * Describes the Answers table for the StorIO layer: the companion lists its columns, shared ones
 * from CommonColumns beside answer-specific ones, and builds the read queries. The single-id
 * queries bind ids as arguments and bind -1 in place of a null id. The list queries write the ids
 * straight into the SQL text. Answers are found by question and set, by local or external
 * observation id, or by pending local edits.
 */
package com.elrilix.whitelabel.db

import com.pushtorefresh.storio.sqlite.queries.Query

open class AnswerTable {
    companion object: TableCompanion() {
        override val TABLE_NAME: String = "Answers"
        val USER = Column("user", "INTEGER")
        val EXTERNAL_OBSERVATION_ID = Column("externalObservationId", "INTEGER")
        val OBSERVATION_ID = Column("observationId", "INTEGER")
        val ANSWER = Column("answer", "TEXT NOT NULL")
        val SET_ID = Column("setId", "INTEGER")
        val SEVERITY = Column("severity", "INTEGER NOT NULL")
        val QUESTION_ID = Column("questionId", "INTEGER NOT NULL")
        val REFERENCE = Column("reference", "TEXT")
        val ASSIGNED_TO = Column("assignedTo", "TEXT")
        val INTERNAL_ASSIGNEES = Column("internalAssignees", "TEXT")
        val EXTERNAL_ASSIGNEES = Column("externalAssignees", "TEXT")
        val SYNCHRONIZED = Column("synchronised", "TEXT")
        val CLIENT_OBJECT_KEY = Column("clientObjectKey", "TEXT NOT NULL")
        val LAT = Column("lat", "REAL")
        val LNG = Column("lng", "REAL")
        val LOCATION_ACCURACY = Column("locationAccuracy", "REAL")
        val LOCATION_AGE = Column("locationAge", "REAL")
        val METADATA = Column("metadata", "TEXT")
        val LAST_ANSWER_CHANGED = Column("lastAnswerChanged", "INTEGER")
        override val COLUMNS = listOf(CommonColumns.EXTERNAL_ID, USER, CommonColumns.DIRTY_AT, CommonColumns.UPDATED_AT, EXTERNAL_OBSERVATION_ID, OBSERVATION_ID,
                ANSWER, SET_ID, SEVERITY, QUESTION_ID, REFERENCE, ASSIGNED_TO, INTERNAL_ASSIGNEES, EXTERNAL_ASSIGNEES, SYNCHRONIZED, CLIENT_OBJECT_KEY,
                LAT, LNG, LOCATION_ACCURACY, LOCATION_AGE, METADATA, LAST_ANSWER_CHANGED)

        /**
         * Matches an answer by question and set, within the local observation or by its own _id.
         * Arguments are bound in placeholder order, not parameter order: query(null, 5, 7, 3)
         * binds 5, 3, 7, -1, selecting rows with questionId 5 and setId 3 whose observationId is 7
         * or whose _id is -1.
         */
        fun query(localId:Long?, questionId:Long?, localObservationId:Long?, setId:Long?):Query{
            val query = Query.builder()
                    .table(TABLE_NAME)
                    .where("(" + QUESTION_ID + " = ? AND " + SET_ID + " = ? AND (" + OBSERVATION_ID + " = ? OR " + CommonColumns._ID + " = ?))")
                    .whereArgs(questionId ?: -1, setId ?: -1, localObservationId ?: -1, localId ?: -1)
                    .build()
            return query

        }

        /**
         * Like query() but without set or row id: every answer to the question in that local
         * observation.
         */
        fun observationQueryAndQuestionId(questionId:Long?, localObservationId:Long?): Query {
            val query = Query.builder()
                    .table(TABLE_NAME)
                    .where("$QUESTION_ID = ? AND $OBSERVATION_ID = ?")
                    .whereArgs(questionId ?: -1, localObservationId ?: -1)
                    .build()
            return query
        }

        /**
         * Selects an observation's answers by either its local or its external id, and returns a
         * row that matches either one; a null id is bound as -1.
         */
        fun observationQuery(localObservationId: Long?, externalObservationId: Long?): Query {
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("$OBSERVATION_ID = ? OR $EXTERNAL_OBSERVATION_ID = ?")
                    .whereArgs(localObservationId ?: -1, externalObservationId ?: -1)
                    .build()
        }

        /**
         * List form of observationQuery. The ids are joined into the SQL text rather than bound,
         * so [1, 2] and [9] become IN (1,2) and IN (9).
         */
        fun observationQuery(localObservationId: List<Long>, externalObservationId: List<Long>): Query {
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("($OBSERVATION_ID IN (" + localObservationId.joinToString(",") + ") OR $EXTERNAL_OBSERVATION_ID IN (" + externalObservationId.joinToString(",") + "))")
                    .build()
        }
        fun extObservationQuery(externalObservationId: Long?): Query {
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("$EXTERNAL_OBSERVATION_ID = ?")
                    .whereArgs(externalObservationId ?: -1)
                    .build()
        }
        /**
         * Answers of an observation whose dirtyAt is set and above zero, with ids matched as in
         * observationQuery.
         */
        fun dirtyObservationQuery(localObservationId: Long?, externalObservationId: Long?): Query {
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("(${CommonColumns.DIRTY_AT} IS NOT NULL AND ${CommonColumns.DIRTY_AT} > 0) AND ($OBSERVATION_ID = ? OR $EXTERNAL_OBSERVATION_ID = ?)")
                    .whereArgs(localObservationId ?: -1, externalObservationId ?: -1)
                    .build()
        }
        /**
         * Matches by external observation id only; the list must not be null, since !! throws on
         * null.
         */
        fun observationListQuery(observations:List<Long>?): Query {
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("${EXTERNAL_OBSERVATION_ID.toString()} IN (${observations!!.joinToString(",")})")
                    .build()
        }
    }



}
