/*
 * Describes the ProcessFlows table for StorIO with the same column layout, reset statement and
 * project query shape as the Procedures table.
 */
package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.db.CommonColumns.Companion.ACTIVE
import com.elrilix.whitelabel.db.CommonColumns.Companion.DELETED
import com.elrilix.whitelabel.db.CommonColumns.Companion.EXTERNAL_ID
import com.elrilix.whitelabel.db.CommonColumns.Companion.UPDATED_AT
import com.pushtorefresh.storio.sqlite.queries.Query

class ProcessFlowTable {
  companion object : TableCompanion() {

    override val TABLE_NAME = "ProcessFlows"

    val NAME = Column("name", "TEXT NOT NULL")
    val URL = Column("url", "TEXT NOT NULL")
    val PROJECT_IDS = Column("projectIds", "TEXT NOT NULL")

    override val COLUMNS = listOf(EXTERNAL_ID, ACTIVE, DELETED, UPDATED_AT, NAME, URL, PROJECT_IDS)

    /**
     * With no WHERE clause, this nulls UPDATED_AT across all ProcessFlows rows at once.
     */
    val CLEAR_TABLE_DATE_UPDATE = "UPDATE $TABLE_NAME SET $UPDATED_AT = NULL;"

    /**
     * Non-deleted flows whose PROJECT_IDS pass whereIdInList for projectId, ordered by NAME, with
     * no filter on ACTIVE.
     */
    fun projectQuery(projectId: Long) =
        Query.builder()
            .table(TABLE_NAME)
            .where("$DELETED = 0 AND ${whereIdInList(PROJECT_IDS, projectId)}")
            .orderBy(NAME.name)
            .build()
  }
}
