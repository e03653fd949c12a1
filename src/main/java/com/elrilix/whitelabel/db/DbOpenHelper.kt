package com.elrilix.whitelabel.db

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import com.pushtorefresh.storio.sqlite.queries.RawQuery

/**
 * Raising this number makes SQLiteOpenHelper run its upgrade step on existing installs.
 */
private const val DATABASE_VERSION = 51
private const val DATABASE_NAME = "capital"
private const val KEY_HAS_COMPLETED_LOAD = "DbOpenHelper.hasCompletedLoad"

/**
 * Creates every table listed in Tables.ALL_TABLES. The data is a copy of the server's plus the
 * local edits, so an upgrade drops all tables and starts empty. Also keeps whether a first full
 * load has finished.
 */
class DbOpenHelper(context: Context, private val sharedPreferences: SharedPreferences) :
        SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        for (table in Tables.ALL_TABLES) {
            db.execSQL(table.CREATE_TABLE_QUERY)
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        for (table in Tables.ALL_TABLES) {
            db.execSQL(dropTableQuery(table))
        }
        onCreate(db)
        setHasCompletedLoad(false)
    }

    /**
     * Drops and recreates every table through StorIO, so observers of each table see it empty.
     */
    fun resetAllTables(db: StorIOSQLite) {
        for (table in Tables.ALL_TABLES) {
            db.executeSQL()
                    .withQuery(RawQuery.builder().query(dropTableQuery(table)).build())
                    .prepare()
                    .executeAsBlocking()
            db.executeSQL()
                    .withQuery(RawQuery.builder().query(table.CREATE_TABLE_QUERY).affectsTables(table.TABLE_NAME).build())
                    .prepare()
                    .executeAsBlocking()
        }
    }

    fun hasCompletedLoad(): Boolean = sharedPreferences.getBoolean(KEY_HAS_COMPLETED_LOAD, false)

    fun setHasCompletedLoad(completed: Boolean) {
        sharedPreferences.edit().putBoolean(KEY_HAS_COMPLETED_LOAD, completed).apply()
    }

    private fun dropTableQuery(table: TableCompanion) = "DROP TABLE IF EXISTS ${table.TABLE_NAME}"
}
