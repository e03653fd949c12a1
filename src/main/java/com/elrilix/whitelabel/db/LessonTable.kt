/*
 * Declares the schema of the Lessons table only; it builds no queries. Each lesson row holds its
 * type, category, priority, description, client object key, an optional location with accuracy and
 * age, a synchronised flag and metadata.
 */
package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.db.CommonColumns.Companion.ACTIVE
import com.elrilix.whitelabel.db.CommonColumns.Companion.DELETED
import com.elrilix.whitelabel.db.CommonColumns.Companion.DIRTY_AT
import com.elrilix.whitelabel.db.CommonColumns.Companion.EXTERNAL_ID
import com.elrilix.whitelabel.db.CommonColumns.Companion.UPDATED_AT

class LessonTable {
    companion object : TableCompanion() {
        val TYPE = Column("type", "TEXT NOT NULL")
        val CATEGORY = Column("category", "TEXT NOT NULL")
        val PRIORITY = Column("priority", "INTEGER NOT NULL")
        val DESCRIPTION = Column("description", "TEXT NOT NULL")
        val CLIENT_OBJECT_KEY = Column("clientObjectKey", "TEXT NOT NULL")
        val LAT = Column("lat", "REAL")
        val LNG = Column("lng", "REAL")
        val LOCATION_ACCURACY = Column("locationAccuracy", "REAL")
        val LOCATION_AGE = Column("locationAge", "REAL")
        /**
         * The constant is spelled SYNCHRONIZED, but the column name is synchronised, so SQL must
         * use the column's spelling.
         */
        val SYNCHRONIZED = Column("synchronised", "INTEGER")
        val METADATA = Column("metadata", "TEXT")

        override val TABLE_NAME = "Lessons"
        /**
         * Five shared columns from CommonColumns (external id, dirty, updated, active and deleted)
         * followed by all eleven of this table's own columns, sixteen in total.
         */
        override val COLUMNS: List<Column> = listOf(
                EXTERNAL_ID,
                DIRTY_AT,
                UPDATED_AT,
                ACTIVE,
                DELETED,
                TYPE,
                CATEGORY,
                PRIORITY,
                DESCRIPTION,
                CLIENT_OBJECT_KEY,
                LAT,
                LNG,
                LOCATION_ACCURACY,
                LOCATION_AGE,
                SYNCHRONIZED,
                METADATA
        )
    }
}
