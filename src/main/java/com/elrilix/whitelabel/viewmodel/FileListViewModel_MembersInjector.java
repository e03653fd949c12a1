/*
 * Injects the database, Android Context, sync manager, config and analytics into a
 * FileListViewModel of any data type. The constructor or create keeps one provider for each
 * dependency, and injectMembers reads them in turn. Each value goes through a static generic
 * setter that assigns the matching field. DataType plays no part in the wiring; it only keeps the
 * injector's type in step with the view model it serves.
 */
package com.elrilix.whitelabel.viewmodel;

import android.content.Context;

import com.elrilix.whitelabel.analytics.Analytics;
import com.elrilix.whitelabel.syncmanager.SyncManager;
import com.elrilix.whitelabel.util.Config;
import com.pushtorefresh.storio.sqlite.StorIOSQLite;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * One injector type works for every DataType because none of the injected fields depends on it, so
 * a FileListViewModel<String> and a FileListViewModel<Integer> receive the same kinds of objects.
 */
public final class FileListViewModel_MembersInjector<DataType> implements MembersInjector<FileListViewModel<DataType>> {
  private final Provider<StorIOSQLite> dbProvider;

  private final Provider<Context> contextProvider;

  private final Provider<SyncManager> syncManagerProvider;

  private final Provider<Config> configProvider;

  private final Provider<Analytics> analyticsProvider;

  public FileListViewModel_MembersInjector(Provider<StorIOSQLite> dbProvider,
      Provider<Context> contextProvider, Provider<SyncManager> syncManagerProvider,
      Provider<Config> configProvider, Provider<Analytics> analyticsProvider) {
    this.dbProvider = dbProvider;
    this.contextProvider = contextProvider;
    this.syncManagerProvider = syncManagerProvider;
    this.configProvider = configProvider;
    this.analyticsProvider = analyticsProvider;
  }

  /**
   * The type parameter is fixed by the caller's target type, for example by assigning the result
   * to MembersInjector<FileListViewModel<String>>, so no argument has to carry DataType.
   */
  public static <DataType> MembersInjector<FileListViewModel<DataType>> create(
      Provider<StorIOSQLite> dbProvider, Provider<Context> contextProvider,
      Provider<SyncManager> syncManagerProvider, Provider<Config> configProvider,
      Provider<Analytics> analyticsProvider) {
    return new FileListViewModel_MembersInjector<DataType>(dbProvider, contextProvider, syncManagerProvider, configProvider, analyticsProvider);
  }

  @Override
  public void injectMembers(FileListViewModel<DataType> instance) {
    injectDb(instance, dbProvider.get());
    injectContext(instance, contextProvider.get());
    injectSyncManager(instance, syncManagerProvider.get());
    injectConfig(instance, configProvider.get());
    injectAnalytics(instance, analyticsProvider.get());
  }

  public static <DataType> void injectDb(FileListViewModel<DataType> instance, StorIOSQLite db) {
    instance.db = db;
  }

  public static <DataType> void injectContext(FileListViewModel<DataType> instance, Context context) {
    instance.context = context;
  }

  public static <DataType> void injectSyncManager(FileListViewModel<DataType> instance,
      SyncManager syncManager) {
    instance.syncManager = syncManager;
  }

  public static <DataType> void injectConfig(FileListViewModel<DataType> instance, Config config) {
    instance.config = config;
  }

  public static <DataType> void injectAnalytics(FileListViewModel<DataType> instance,
      Analytics analytics) {
    instance.analytics = analytics;
  }
}
