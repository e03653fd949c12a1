/*
 * Dagger module for application-wide objects built from the App instance. Shared preferences are
 * opened, and an AdvertisingId is created and initialised, as soon as the module is constructed,
 * before any binding is requested. Providers marked @Singleton yield one object per component, and
 * the others build a new one on every injection.
 */
package com.elrilix.whitelabel.dagger

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.elrilix.whitelabel.App
import com.elrilix.whitelabel.analytics.Analytics
import com.elrilix.whitelabel.analytics.AnalyticsImpl
import com.elrilix.whitelabel.db.DbOpenHelper
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.AdvertisingId
import com.elrilix.whitelabel.util.FirebaseLogger
import com.elrilix.whitelabel.util.LocationService
import com.elrilix.whitelabel.util.NotificationHandler
import com.elrilix.whitelabel.util.TimerDataSharedPrefHelper
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class AppModule(val app: App) {

  private val sharedPreferences: SharedPreferences
  private val advertisingId: AdvertisingId

  init {
    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(app)
    advertisingId = AdvertisingId(sharedPreferences, app)
    advertisingId.init()
  }

  /**
   * Dagger calls this once per component with the preferences and context bound in this module.
   * The result is a separate object from the one created in init.
   */
  @Provides
  @Singleton
  fun provideAdvertisingId(sharedPreferences: SharedPreferences, context: Context): AdvertisingId = AdvertisingId(sharedPreferences, context)

  @Provides
  @Singleton
  fun provideApplication(): Application = app

  @Provides
  @Singleton
  fun provideContext(): Context = app

  @Provides
  @Singleton
  fun provideSharedPreferences(): SharedPreferences = sharedPreferences

  @Provides
  @Singleton
  fun provideAccountManager(sharedPreferences: SharedPreferences, dbOpenHelper: DbOpenHelper, db: StorIOSQLite): AccountManager =
          AccountManager(sharedPreferences, dbOpenHelper, db)

  @Provides
  @Singleton
  fun provideFirebaseLogger(): FirebaseLogger = FirebaseLogger()

  @Provides
  fun provideLocationService(): LocationService = LocationService(app)

  @Provides @Singleton fun provideBadgeNotificationHelper(context: Context): NotificationHandler {
    return NotificationHandler(context)
  }

  /**
   * This provider is unscoped, so each injection gets a new AnalyticsImpl, and all of them read
   * the same preferences field.
   */
  @Provides
  fun provideAnalytics(): Analytics {
    return AnalyticsImpl(sharedPreferences)
  }

  @Provides
  fun provideTimerDataSharedPrefHelper(context: Context): TimerDataSharedPrefHelper = TimerDataSharedPrefHelper(context)
}
