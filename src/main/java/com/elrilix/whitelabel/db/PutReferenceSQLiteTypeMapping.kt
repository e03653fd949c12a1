/*
 * Pairs the put, get and delete resolvers for one table into a single StorIO type mapping. Put and
 * get go through the property resolvers, and delete goes through a PropertyDeleteResolver built
 * from the table name.
 */
package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.database.Cursor

import com.pushtorefresh.storio.sqlite.SQLiteTypeMapping
import com.pushtorefresh.storio.sqlite.queries.UpdateQuery

class PutReferenceSQLiteTypeMapping<T, K : TableCompanion>(
        table: K,
        val putResolver: PropertyPutResolver<T, K>,
        getResolver: PropertyGetResolver<T, K>
) : SQLiteTypeMapping<T>(putResolver, getResolver, PropertyDeleteResolver(table.TABLE_NAME)) {

    /**
     * Builds both property resolvers from plain transformer functions, and passes updateMatch
     * through to the put resolver.
     */
    constructor(
            table: K,
            putTransformer: (ContentValues, K, T, Cursor?) -> Unit,
            getTransformer: (K, Cursor, Long?) -> T,
            updateMatch: ((UpdateQuery.CompleteBuilder, T) -> UpdateQuery.CompleteBuilder)? = null
    ) : this(
            table,
            PropertyPutResolver<T, K>(
                    table, putTransformer, updateMatch
            ),
            PropertyGetResolver<T, K>(
                    table, getTransformer
            )
    )
}
