/*
 * Wires a FileCabinetFolderListViewModel with a StorIO database, a sync manager and an analytics
 * object. The three providers are kept from construction until injectMembers reads each one and
 * passes its value to the matching static setter. The setters only assign fields, so the view
 * model does no work of its own during injection.
 */
package com.elrilix.whitelabel.viewmodel;

import com.elrilix.whitelabel.analytics.Analytics;
import com.elrilix.whitelabel.syncmanager.SyncManager;
import com.pushtorefresh.storio.sqlite.StorIOSQLite;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FileCabinetFolderListViewModel_MembersInjector implements MembersInjector<FileCabinetFolderListViewModel> {
  private final Provider<StorIOSQLite> dbProvider;

  private final Provider<SyncManager> syncManagerProvider;

  private final Provider<Analytics> analyticsProvider;

  public FileCabinetFolderListViewModel_MembersInjector(Provider<StorIOSQLite> dbProvider,
      Provider<SyncManager> syncManagerProvider, Provider<Analytics> analyticsProvider) {
    this.dbProvider = dbProvider;
    this.syncManagerProvider = syncManagerProvider;
    this.analyticsProvider = analyticsProvider;
  }

  public static MembersInjector<FileCabinetFolderListViewModel> create(
      Provider<StorIOSQLite> dbProvider, Provider<SyncManager> syncManagerProvider,
      Provider<Analytics> analyticsProvider) {
    return new FileCabinetFolderListViewModel_MembersInjector(dbProvider, syncManagerProvider, analyticsProvider);
  }

  /**
   * Providers are read in the order database, sync manager, analytics. If one of them throws, the
   * fields after it stay as they were before the call.
   */
  @Override
  public void injectMembers(FileCabinetFolderListViewModel instance) {
    injectDb(instance, dbProvider.get());
    injectSyncManager(instance, syncManagerProvider.get());
    injectAnalytics(instance, analyticsProvider.get());
  }

  public static void injectDb(FileCabinetFolderListViewModel instance, StorIOSQLite db) {
    instance.db = db;
  }

  public static void injectSyncManager(FileCabinetFolderListViewModel instance,
      SyncManager syncManager) {
    instance.syncManager = syncManager;
  }

  public static void injectAnalytics(FileCabinetFolderListViewModel instance, Analytics analytics) {
    instance.analytics = analytics;
  }
}
