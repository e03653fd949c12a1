/*
 * Deletes a model's row from the named table by its _id, so one StorIO delete resolver can serve
 * any table.
 */
package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.model.DbModel
import com.pushtorefresh.storio.sqlite.operations.delete.DefaultDeleteResolver
import com.pushtorefresh.storio.sqlite.queries.DeleteQuery

class PropertyDeleteResolver<T>(val tableName: String) : DefaultDeleteResolver<T>() {
  override fun mapToDeleteQuery(model: T): DeleteQuery {
    // Throws at runtime if the model is not a DbModel.
    val dbModel = model as DbModel
    return DeleteQuery.builder()
        .table(tableName)
        .where("${CommonColumns._ID} = ?")
        .whereArgs(dbModel._id)
        .build()
  }
}
