/*
 * Describes the Projects table for StorIO, including text columns that hold id lists. It also
 * builds a query for the row with the newest app-side update time and a per-user query for active,
 * non-deleted projects.
 */
package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.db.CommonColumns.Companion.ACTIVE
import com.elrilix.whitelabel.db.CommonColumns.Companion.DELETED
import com.elrilix.whitelabel.db.CommonColumns.Companion.EXTERNAL_ID
import com.elrilix.whitelabel.db.CommonColumns.Companion.UPDATED_AT
import com.pushtorefresh.storio.sqlite.queries.Query

class ProjectTable {
  companion object : TableCompanion() {

    override val TABLE_NAME = "Projects"

    val NAME = Column("name", "TEXT NOT NULL")

    /**
     * Stored as INTEGER; the newest-project query below orders by this column.
     */
    val APP_PROJECT_UPDATED_AT = Column("appProjectUpdatedAt", "INTEGER")

    /**
     * Stored as TEXT even though they hold ids; userProjectsQuery tests USER_IDS through
     * whereIdInList.
     */
    val USER_IDS = Column("userIds", "TEXT")
    val CATEGORY_IDS = Column("categoryIds", "TEXT")
    val FORM_IDS = Column("formIds", "TEXT")
    val TOOLBOX_TOPIC_IDS = Column("toolboxTopicIds", "TEXT")

    val NUMBER = Column("number", "TEXT")
    val CLIENT_NAME = Column("client_name", "TEXT")
    val ADDRESS = Column("address", "TEXT")
    val CITY = Column("city", "TEXT")
    val ZIP_CODE = Column("zip_code", "TEXT")
    val STATE = Column("state", "TEXT")

    override val COLUMNS = listOf(
        EXTERNAL_ID, ACTIVE, DELETED, UPDATED_AT, NAME,
        APP_PROJECT_UPDATED_AT,
        USER_IDS, CATEGORY_IDS, FORM_IDS, TOOLBOX_TOPIC_IDS,
        NUMBER, CLIENT_NAME, ADDRESS, CITY, ZIP_CODE, STATE
    )

    /**
     * A getter, so a new Query is built on each read. Sorting descending with limit 1 yields only
     * the row with the largest APP_PROJECT_UPDATED_AT. DELETED and ACTIVE are not filtered, and
     * SQLite places NULL values last in descending order.
     */
    val NEWEST_APP_PROJECT_QUERY: Query
      get() = Query.builder()
          .table(TABLE_NAME)
          .orderBy("$APP_PROJECT_UPDATED_AT DESC")
          .limit(1)
          .build()

    /**
     * Binds ACTIVE to 1 and DELETED to 0 and tests USER_IDS through whereIdInList. NOCASE folds
     * ASCII case only, so "alpha" sorts before "Beta".
     */
    fun userProjectsQuery(userId: Long) =
        Query.builder()
            .table(TABLE_NAME)
            .where("$ACTIVE = ? AND $DELETED = ? AND ${whereIdInList(USER_IDS, userId)}")
            .whereArgs(*arrayOf(1, 0))
            .orderBy("$NAME COLLATE NOCASE ASC")
            .build()

  }
}
