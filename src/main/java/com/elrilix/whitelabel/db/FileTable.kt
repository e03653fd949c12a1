/*
 * Describes the Files table and builds two StorIO queries that list live files for a project, one
 * of them also narrowed to a folder. Both keep only rows with DELETED 0 and ACTIVE 1. They treat a
 * NULL projectId or cabinetId as shared, so such rows match whatever id is asked for.
 */
package com.elrilix.whitelabel.db

import com.pushtorefresh.storio.sqlite.queries.Query

class FileTable {
    companion object : TableCompanion() {
        override val TABLE_NAME: String = "Files"

        val TITLE = Column("title", "TEXT NOT NULL")
        val FILE_ID = Column("fileId", "INTEGER NOT NULL")
        val CABINET_ID = Column("cabinetId", "INTEGER NOT NULL")
        val PROJECT_ID = Column("projectId", "INTEGER")
        val FILE_URL = Column("fileUrl", "TEXT NOT NULL")
        val LAT: Column = Column("lat", "REAL")
        val LNG: Column = Column("lng", "REAL")
        override val COLUMNS = listOf(
                CommonColumns.EXTERNAL_ID,
                CommonColumns.ACTIVE,
                CommonColumns.DELETED,
                CommonColumns.UPDATED_AT,
                TITLE,
                FILE_ID,
                CABINET_ID,
                PROJECT_ID,
                FILE_URL,
                LAT,
                LNG)

        /**
         * A null project id is bound as 0, so it matches rows whose projectId is 0 or NULL.
         * Results sort by title in SQLite's default, case-sensitive order.
         */
        fun filesForProjectQuery(externalProjectId: Long?): Query {
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("${CommonColumns.DELETED} = ? AND ${CommonColumns.ACTIVE} = ? AND ($PROJECT_ID = ? OR $PROJECT_ID IS NULL)")
                    .whereArgs(0L, 1L, externalProjectId ?: 0L)
                    .orderBy(TITLE.name)
                    .build()
        }

        /**
         * The ORDER BY is appended to the end of the where text and sorts by title
         * case-insensitively, so apple comes before Banana. Null ids become 0, as in
         * filesForProjectQuery.
         */
        fun filesForProjectInFolderQuery(externalProjectId: Long?, folderId: Long?): Query {
            return Query.builder()
                    .table(TABLE_NAME)
                    .where("${CommonColumns.DELETED} = ? AND ${CommonColumns.ACTIVE} = ? AND ($PROJECT_ID = ? OR $PROJECT_ID IS NULL) AND ($CABINET_ID = ? OR $CABINET_ID IS NULL) ORDER BY ${TITLE.name} COLLATE NOCASE")
                    .whereArgs(0L, 1L, externalProjectId ?: 0L, folderId
                            ?: 0L)
                    .build()
        }
    }
}
