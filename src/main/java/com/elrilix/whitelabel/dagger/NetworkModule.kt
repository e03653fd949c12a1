/*
 * Provides networking and sync singletons. One Gson instance is shared by NetworkService and
 * SyncManager. NetworkService takes its host from Config and its interceptors from Environment.
 * SyncManager joins the database, network, account and logging objects with a SyncHelper built on
 * the same StorIOSQLite. ShareManager and AssignExternalManager are both built from
 * Config.shareBaseURL.
 */
package com.elrilix.whitelabel.dagger

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteOpenHelper

import com.elrilix.whitelabel.network.NetworkService
import com.elrilix.whitelabel.network.TypeAdapters
import com.elrilix.whitelabel.synchelper.SyncHelper
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.AssignExternalManager
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.Environment
import com.elrilix.whitelabel.util.FirebaseLogger
import com.elrilix.whitelabel.util.JsonIgnore
import com.elrilix.whitelabel.util.ShareManager
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.pushtorefresh.storio.sqlite.StorIOSQLite

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
class NetworkModule {
    @Provides
    @Singleton
    open fun provideGson(): Gson{
        // Local-only fields (_id, dirtyAt, @JsonIgnore) are not sent to the server

        return GsonBuilder()
                .registerTypeAdapterFactory(TypeAdapters())
                .addSerializationExclusionStrategy(object : ExclusionStrategy {
                    // No class is excluded as a whole; filtering happens only per field.
                    override fun shouldSkipClass(clazz: Class<*>?): Boolean {
                        return false
                    }

                    // The match uses the Java field name in any class. The strategy is registered
                    // for serialization only, so these fields are still filled when incoming JSON
                    // contains them.
                    override fun shouldSkipField(f: FieldAttributes): Boolean {
                        return f.name == "_id" || f.name == "dirtyAt" || f.getAnnotation(JsonIgnore::class.java) != null
                    }
                })
                .create()

    }
    @Provides
    @Singleton
        open fun provideNetworkService(context: Context, config: Config, gson: Gson, accountManager: AccountManager, environment: Environment): NetworkService {
        // config.hostBaseURL sets the host, and the Environment's OkHttp interceptors are passed
        // along for its requests.
        return NetworkService(context, config.hostBaseURL,
                environment.okHttpInterceptors, gson, accountManager)
    }

    @Provides
    @Singleton
        open fun provideSyncManager(context: Context, db: StorIOSQLite, openHelper: SQLiteOpenHelper, service: NetworkService, gson: Gson, sharedPrefs: SharedPreferences, accountManager: AccountManager, config: Config, firebaseLogger: FirebaseLogger, syncHelper: SyncHelper): SyncManager {
        // The gson and openHelper passed here are the same singletons that NetworkService and
        // DbModule use.
        return SyncManager(context, db, openHelper, service, gson, sharedPrefs, accountManager, config, firebaseLogger, syncHelper)
    }

    @Provides
    @Singleton
    open fun provideSyncHelper(db: StorIOSQLite): SyncHelper{
        return SyncHelper(db)
    }

    @Provides
    @Singleton
        open fun provideShareManager(config: Config): ShareManager {
        // ShareManager and AssignExternalManager below read the same shareBaseURL, so changing it
        // in Config affects both.
        return ShareManager(config.shareBaseURL)
    }
    @Provides
    @Singleton
        open fun provideAssignExternalManager(config: Config): AssignExternalManager {
        return AssignExternalManager(config.shareBaseURL)
    }




}
