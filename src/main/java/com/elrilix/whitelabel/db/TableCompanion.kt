/*
 * Gives each table's companion a schema string and ready-made StorIO queries, all built from the
 * TABLE_NAME and COLUMNS that a subclass supplies. The _ID column is always added to the schema
 * ahead of COLUMNS. The DELETED, ACTIVE, DIRTY_AT and EXTERNAL_ID filters expect those columns to
 * exist in the table. Each getter rebuilds its string or Query on every access, so nothing is
 * cached between calls.
 */
package com.elrilix.whitelabel.db

import com.pushtorefresh.storio.sqlite.queries.Query

abstract class TableCompanion {
    abstract val TABLE_NAME: String
    abstract val COLUMNS: List<Column>

    val HAS_DIRTY_FIELD: Boolean get() {
        return COLUMNS.contains(CommonColumns.DIRTY_AT)
    }

    val CREATE_TABLE_QUERY: String get() {
        // _ID is never taken from COLUMNS but always written first, so COLUMNS [text TEXT NOT
        // NULL] yields CREATE TABLE IF NOT EXISTS <name> (<_ID name> <_ID type>, text TEXT NOT
        // NULL);.
        var result = "CREATE TABLE IF NOT EXISTS $TABLE_NAME ("
                result += "${CommonColumns._ID.name + " " + CommonColumns._ID.type}"
        for (column in COLUMNS) {
            result += ", ${column.name + " " + column.type}"
        }
        result += ");"
        return result
    }

    val ALL_QUERY: Query get() {
        return Query.builder()
            .table(TABLE_NAME)
            .build()
    }

    val ACTIVE_QUERY: Query get() {
        // The DELETED filter is added only when the table declares that column, so a table without
        // it is filtered on ACTIVE = 1 alone.
        val fullString = if (COLUMNS.contains(CommonColumns.DELETED)) {
            ("" + CommonColumns.DELETED + " = 0" + " AND ")
        } else ""
        return Query.builder()
            .table(TABLE_NAME)
            .where(fullString + CommonColumns.ACTIVE + " = 1")
            .build()
    }

    /**
     * Unlike ACTIVE_QUERY, this adds the DELETED test without checking COLUMNS.
     */
    val NOT_DELETED_QUERY: Query get() {
        return Query.builder()
            .table(TABLE_NAME)
            .where("" + CommonColumns.DELETED + " = 0")
            .build()
    }

    /**
     * Sorting newest first by UPDATED_AT and limiting to one gives at most one row, and none on an
     * empty table.
     */
    val NEWEST_QUERY: Query get() {
        return Query.builder()
            .table(TABLE_NAME)
            .orderBy("${CommonColumns.UPDATED_AT} DESC")
            .limit(1)
            .build()
    }

    /**
     * A row counts as dirty only when DIRTY_AT is set and positive, so null or 0 marks it clean.
     */
    val DIRTY_QUERY: Query get() {
        return Query.builder()
            .table(TABLE_NAME)
            .where("${CommonColumns.DIRTY_AT} IS NOT NULL AND ${CommonColumns.DIRTY_AT} > 0")
            .build()
    }

    val DIRTY_NOT_DELETED_QUERY: Query get() {
        return Query.builder()
            .table(TABLE_NAME)
            .where("${CommonColumns.DELETED} = 0 AND ${CommonColumns.DIRTY_AT} IS NOT NULL AND ${CommonColumns.DIRTY_AT} > 0")
            .build()
    }

    fun idQuery(id: Long): Query {
        return Query.builder()
            .table(TABLE_NAME)
            .where("${CommonColumns._ID} = ?")
            .whereArgs(id)
            .build()
    }

    fun externalIdOptionalQuery(id: Long?): Query {
        return Query.builder()
            .table(TABLE_NAME)
            .where("${CommonColumns.EXTERNAL_ID} = ?")
            .whereArgs(id)
            .build()
    }

    fun externalIdQuery(id: Long): Query {
        return Query.builder()
            .table(TABLE_NAME)
            .where("${CommonColumns.EXTERNAL_ID} = ?")
            .whereArgs(id)
            .build()
    }

    /**
     * The ids are joined into the SQL rather than bound, so [3, 8] gives _ID IN (3,8), and an
     * empty list yields IN (), which SQLite treats as matching nothing.
     */
    fun idsQuery(ids: List<Long>): Query {
        return Query.builder()
            .table(TABLE_NAME)
            .where("${CommonColumns._ID} IN (" + ids.joinToString(",") + ")")
            .build()
    }

    fun idsExternalIdsQuery(localIds: List<Long>, externalIds: List<Long>): Query {
        return Query.builder()
            .table(TABLE_NAME)
            .where("${CommonColumns._ID} IN (" + localIds.joinToString(",") + ") OR ${CommonColumns.EXTERNAL_ID} IN (" + externalIds.joinToString(",") + ")")
            .build()
    }

    fun externalIdsQuery(ids: List<Long>): Query {
        return externalIdsQuery(ids, null)
    }

    /**
     * With no sort column the row order is left to SQLite; with one, rows are ordered ascending by
     * its name.
     */
    fun externalIdsQuery(ids: List<Long>, sort: Column?): Query {
        val details = Query.builder()
            .table(TABLE_NAME)
            .where("${CommonColumns.EXTERNAL_ID} IN (" + ids.joinToString(",") + ")")
        return if (sort != null) details.orderBy(sort.name).build() else details.build()
    }

    fun activeExternalIdsQuery(ids: List<Long>): Query {
        return activeExternalIdsQuery(ids, null)
    }

    fun activeExternalIdsQuery(ids: List<Long>, sort: Column?): Query {
        val fullString = if (COLUMNS.contains(CommonColumns.DELETED)) {
            ("" + CommonColumns.DELETED + " = 0" + " AND ")
        } else ""
        val details =
            Query.builder()
                .table(TABLE_NAME)
                .where(fullString + CommonColumns.ACTIVE + " = ? AND ${CommonColumns.EXTERNAL_ID} IN (" + ids.joinToString(",") + ")")
                .whereArgs(1)
        return if (sort != null) details.orderBy(sort.name).build() else details.build()
    }

    fun idsOrExternalIdsQuery(ids: List<Long>, externalIds: List<Long>): Query {
        return Query.builder()
            .table(TABLE_NAME)
            .where("${CommonColumns.EXTERNAL_ID} IN (" + externalIds.joinToString(",") + ") OR ${CommonColumns._ID} IN (" + ids.joinToString(",") + ")")
            .build()
    }

    fun idOrExternalIdQuery(id: Long, externalId: Long): Query {
        return Query.builder()
            .table(TABLE_NAME)
            .where("${CommonColumns._ID} = ? OR ${CommonColumns.EXTERNAL_ID} = ?")
            .whereArgs(id, externalId)
            .build()
    }

    fun idOrExternalIdQuery(id: Long?, externalId: Long?): Query {
        // When both ids are given, either column can match; with one id, only that column is
        // tested; with both null, externalId!! throws NullPointerException.
        return if (id != null && externalId != null) {
            idOrExternalIdQuery(id, externalId)
        } else if (id != null) {
            idQuery(id)
        } else {
            externalIdQuery(externalId!!)
        }
    }

    // Matches rows whose column holds the id within a comma-separated list of ids
    fun whereIdInList(column: Column, id: Long): String {
        // For id 7 this matches 3,7,9 and 3,7 and 7,9 and exactly 7, but not 17 or 70, because
        // every pattern needs a comma or the string edge right beside the id.
        return "($column LIKE '%,$id,%' OR $column LIKE '$id,%' OR $column LIKE '%,$id' OR $column = '$id')"
    }

    fun whereIdNotInList(column: Column, id: Long): String {
        // This is the negation of whereIdInList, so for id 7 the value 3,7 is excluded and 3,17 is
        // kept; a NULL column fails every comparison and is excluded as well.
        return "($column NOT LIKE '%,$id,%' AND $column NOT LIKE '$id,%' AND $column NOT LIKE '%,$id' AND $column != '$id')"
    }
}
