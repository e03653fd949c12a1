/*
 * Describes the Procedures table for StorIO, with a statement that clears every row's update time
 * and a per-project listing query.
 */
package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.db.CommonColumns.Companion.ACTIVE
import com.elrilix.whitelabel.db.CommonColumns.Companion.DELETED
import com.elrilix.whitelabel.db.CommonColumns.Companion.EXTERNAL_ID
import com.elrilix.whitelabel.db.CommonColumns.Companion.UPDATED_AT
import com.pushtorefresh.storio.sqlite.queries.Query

class ProcedureTable {
  companion object : TableCompanion() {
    override val TABLE_NAME = "Procedures"

    val NAME = Column("name", "TEXT NOT NULL")
    val URL = Column("url", "TEXT NOT NULL")
    val PROJECT_IDS = Column("projectIds", "TEXT NOT NULL")

    override val COLUMNS = listOf(EXTERNAL_ID, ACTIVE, DELETED, UPDATED_AT, NAME, URL, PROJECT_IDS)

    /**
     * Has no WHERE clause, so running it sets UPDATED_AT to NULL on every row of the table.
     */
    val CLEAR_TABLE_DATE_UPDATE = "UPDATE $TABLE_NAME SET $UPDATED_AT = NULL;"

    /**
     * Keeps rows with DELETED 0 that pass the whereIdInList test for projectId, sorted by NAME;
     * ACTIVE is not tested, so inactive procedures still appear.
     */
    fun projectQuery(projectId: Long) =
        Query.builder()
            .table(TABLE_NAME)
            .where("$DELETED = 0 AND ${whereIdInList(PROJECT_IDS, projectId)}")
            .orderBy(NAME.name)
            .build()
  }
}
