/*
 * Provides the database layer as component singletons. One DbOpenHelper, built from context and
 * preferences, is also exposed as its SQLiteOpenHelper supertype. That helper backs the
 * StorIOSQLite instance, which carries every ObjectMapping type mapping, and the metadata helper
 * is built on top of StorIOSQLite.
 */
package com.elrilix.whitelabel.dagger

import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteOpenHelper

import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.db.DbOpenHelper
import com.elrilix.whitelabel.db.ObjectMapping
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import com.pushtorefresh.storio.sqlite.impl.DefaultStorIOSQLite

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
class DbModule {
    @Provides
    @Singleton
    open fun provideDbOpenHelper(context: Context, sharedPreferences: SharedPreferences): DbOpenHelper {
        return DbOpenHelper(context, sharedPreferences)
    }

    /**
     * Returns the same singleton helper, so code that asks for SQLiteOpenHelper shares one
     * database with DbOpenHelper users.
     */
    @Provides
    @Singleton
        open fun provideSQLiteOpenHelper(dbHelper: DbOpenHelper): SQLiteOpenHelper {
        return dbHelper
    }

    @Provides
    @Singleton
        open fun provideSQLite(sqliteOpenHelper: SQLiteOpenHelper): StorIOSQLite {
        val builder = DefaultStorIOSQLite.builder()
                .sqliteOpenHelper(sqliteOpenHelper)
        // Both mapping lists are added before build(), so the built instance is fixed to exactly
        // these types.
        for (set in ObjectMapping.ObjectMappingSet.ALL) {
            builder.addTypeMapping(set.cls, set.mapping)
        }
        for (p in ObjectMapping.ObjectMappingSet.ALL_PROXY) {
            builder.addTypeMapping(p.first, p.second)
        }
        return builder.build()
    }

    @Provides
    @Singleton
        open fun provideDbMetadataHelper(db: StorIOSQLite, sharedPreferences: SharedPreferences): DbMetadataHelper {
        return DbMetadataHelper(db, sharedPreferences)
    }

    @Provides
    @Singleton
        open fun provideContentResolver(context: Context): ContentResolver {
        // The !! throws if the context has no content resolver.
        return context.contentResolver!!
    }


}
