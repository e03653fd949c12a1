/*
 * Describes the PartyObserved table for StorIO, giving its name, its columns and a query that
 * finds live entries by name.
 */
package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.db.CommonColumns.Companion.ACTIVE
import com.elrilix.whitelabel.db.CommonColumns.Companion.DELETED
import com.elrilix.whitelabel.db.CommonColumns.Companion.DIRTY_AT
import com.elrilix.whitelabel.db.CommonColumns.Companion.EXTERNAL_ID
import com.elrilix.whitelabel.db.CommonColumns.Companion.UPDATED_AT
import com.pushtorefresh.storio.sqlite.queries.Query

class PartyObservedTable {
  companion object : TableCompanion() {
    override val TABLE_NAME = "PartyObserved"

    /**
     * NOT NULL, so every row must carry a name for the lookup below to match.
     */
    val NAME = Column("name", "TEXT NOT NULL")
    val USER = Column("user", "INTEGER")
    val CREATED_AT = Column("createdAt", "INTEGER")
    val METADATA = Column("metadata", "TEXT")

    override val COLUMNS = listOf(EXTERNAL_ID, NAME, USER, DELETED, ACTIVE, CREATED_AT, UPDATED_AT, DIRTY_AT, METADATA)

    /**
     * Returns rows whose NAME equals the given name exactly and whose DELETED is 0. ACTIVE must
     * also be 1, but that value is written into the SQL rather than bound as an argument.
     */
    fun partyObservedNameQuery(name: String) = Query.builder()
        .table(TABLE_NAME)
        .where("(($NAME = ?) AND $DELETED = ?) AND $ACTIVE = 1")
        .whereArgs(*arrayOf(name, 0))
        .build()
  }
}
