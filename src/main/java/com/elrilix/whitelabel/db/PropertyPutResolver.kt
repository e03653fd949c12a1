/*
 * Saves model objects into a table through StorIO, inserting a row when none matches and updating
 * the match otherwise. PropertyPutResolver first builds an update query that identifies the row,
 * either from a caller-supplied matcher or from the model's local or external id. It then looks
 * for that row, and the insert or update runs in the same transaction as the lookup. Column values
 * come from shared model interfaces first and then from a table-specific transformer, which also
 * sees the existing row on update. After the write, the row id is copied back into DbModel
 * instances.
 */
package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.elrilix.whitelabel.extensions.long_
import com.elrilix.whitelabel.extensions.put
import com.elrilix.whitelabel.model.ActiveModel
import com.elrilix.whitelabel.model.DbModel
import com.elrilix.whitelabel.model.DeleteableModel
import com.elrilix.whitelabel.model.DirtyStateDbModel
import com.elrilix.whitelabel.model.ExternalDbModel
import com.elrilix.whitelabel.model.UpdatedAtModel
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import com.pushtorefresh.storio.sqlite.operations.put.PutResolver
import com.pushtorefresh.storio.sqlite.operations.put.PutResult
import com.pushtorefresh.storio.sqlite.queries.InsertQuery
import com.pushtorefresh.storio.sqlite.queries.Query
import com.pushtorefresh.storio.sqlite.queries.UpdateQuery

class PropertyPutResolver<T, K : TableCompanion>(
        val table: K,
        val transformer: (ContentValues, K, T, Cursor?) -> Unit,
        val updateMatch: ((UpdateQuery.CompleteBuilder, T) -> UpdateQuery.CompleteBuilder)? = null
) : PutResolver<T>() {

    /**
     * Does the lookup and the write inside one transaction. Any exception skips
     * setTransactionSuccessful, so endTransaction rolls both back.
     */
    override fun performPut(storIOSQLite: StorIOSQLite, model: T): PutResult {
        val query = mapToUpdateQuery(model)
        val lowLevel = storIOSQLite.lowLevel()
        lowLevel.beginTransaction()
        try {
            // Reuses the update query's table, where clause and args as a select, so the row found
            // here is the row that the update will touch.
            val cursor = lowLevel.query(Query.builder().table(query.table()).where(query.where()).whereArgs(query.whereArgs()).build())
            val result = try {
                if (cursor.count == 0) {
                    val insertQuery = InsertQuery.builder().table(table.TABLE_NAME).build()
                    // If a REPLACE insert throws, the same values are inserted again with IGNORE;
                    // the id returned by that second call is what gets stored on the model.
                    val id = try {
                        lowLevel.insertWithOnConflict(insertQuery, mapToContentValues(model, null), SQLiteDatabase.CONFLICT_REPLACE)
                    } catch (e: Exception) {
                        lowLevel.insertWithOnConflict(insertQuery, mapToContentValues(model, null), SQLiteDatabase.CONFLICT_IGNORE)
                    }

                    // Writes the generated row id back so that later saves of this object match by
                    // _ID.
                    if (model is DbModel) {
                        (model as DbModel)._id = id
                    }
                    PutResult.newInsertResult(id, insertQuery.table())
                } else {
                    // Positions on the first match. If several rows match, all of them are
                    // updated, but the model takes its _id from the first.
                    cursor.moveToFirst()
                    // The cursor is passed so the transformer can read the stored values while
                    // building the new ones.
                    val update = lowLevel.update(query, mapToContentValues(model, cursor))
                    if (model is DbModel) {
                        (model as DbModel)._id = cursor.long_(CommonColumns._ID)
                    }
                    PutResult.newUpdateResult(update, query.table())
                }
            } finally {
                cursor.close()
            }
            lowLevel.setTransactionSuccessful()
            return result
        } finally {
            lowLevel.endTransaction()
        }
    }

    /**
     * Picks the match rule. For example, a DbModel with _id 7 gives "_ID = ?" with arg 7. With _id
     * null and external id 42 it gives "EXTERNAL_ID = ?" with arg 42. A non-DbModel without
     * updateMatch throws.
     */
    fun mapToUpdateQuery(model: T): UpdateQuery {
        val query = UpdateQuery.builder().table(table.TABLE_NAME)
        if (updateMatch != null) {
            return updateMatch!!(query, model).build()
        }
        if (model !is DbModel)
            throw RuntimeException("Invalid model to update: ${model}")
        if (model._id != null)
            return query.where("${CommonColumns._ID} = ?").whereArgs(model._id).build()
        else if (model is ExternalDbModel && model.id != null)
            return query.where("${CommonColumns.EXTERNAL_ID} = ?").whereArgs(model.id).build()
        return query.where("${CommonColumns._ID} = ?").whereArgs(model._id).build()
    }

    /**
     * Fills the common columns for each interface the model implements, leaving out null ids and a
     * null updatedAt. The transformer runs last, so it can overwrite any of them. previousValue is
     * null on insert.
     */
    fun mapToContentValues(model: T, previousValue: Cursor?): ContentValues {
        val values = ContentValues()
        if ((model as? DbModel)?._id != null) {
            values.put(CommonColumns._ID, (model as DbModel)._id!!.toLong())
        }
        if (model is ExternalDbModel && model.id != null)
            values.put(CommonColumns.EXTERNAL_ID, model.id)
        if (model is DirtyStateDbModel)
            values.put(CommonColumns.DIRTY_AT, model.dirtyAt)
        if (model is ActiveModel)
            values.put(CommonColumns.ACTIVE, model.isActive)
        if (model is UpdatedAtModel && model.updatedAt != null)
            values.put(CommonColumns.UPDATED_AT, model.updatedAt!!)
        if (model is DeleteableModel)
            values.put(CommonColumns.DELETED, model.isDeleted)

        transformer(values, table, model, previousValue)

        return values
    }

}
