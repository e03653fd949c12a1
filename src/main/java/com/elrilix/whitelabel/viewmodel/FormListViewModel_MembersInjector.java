/*
 * Populates a FormListViewModel with the StorIO database, database metadata helper, sync manager,
 * account manager and config. Each dependency arrives as a provider, stored by the constructor or
 * by create. injectMembers resolves all five in that order and writes them through static setters
 * into the view model's fields. Nothing here checks the returned values, so a null from any
 * provider is stored as it is.
 */
package com.elrilix.whitelabel.viewmodel;

import com.elrilix.whitelabel.db.DbMetadataHelper;
import com.elrilix.whitelabel.syncmanager.SyncManager;
import com.elrilix.whitelabel.util.AccountManager;
import com.elrilix.whitelabel.util.Config;
import com.pushtorefresh.storio.sqlite.StorIOSQLite;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FormListViewModel_MembersInjector implements MembersInjector<FormListViewModel> {
  private final Provider<StorIOSQLite> dbProvider;

  private final Provider<DbMetadataHelper> dbMetadataProvider;

  private final Provider<SyncManager> syncManagerProvider;

  private final Provider<AccountManager> accountManagerProvider;

  private final Provider<Config> configProvider;

  public FormListViewModel_MembersInjector(Provider<StorIOSQLite> dbProvider,
      Provider<DbMetadataHelper> dbMetadataProvider, Provider<SyncManager> syncManagerProvider,
      Provider<AccountManager> accountManagerProvider, Provider<Config> configProvider) {
    this.dbProvider = dbProvider;
    this.dbMetadataProvider = dbMetadataProvider;
    this.syncManagerProvider = syncManagerProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.configProvider = configProvider;
  }

  public static MembersInjector<FormListViewModel> create(Provider<StorIOSQLite> dbProvider,
      Provider<DbMetadataHelper> dbMetadataProvider, Provider<SyncManager> syncManagerProvider,
      Provider<AccountManager> accountManagerProvider, Provider<Config> configProvider) {
    return new FormListViewModel_MembersInjector(dbProvider, dbMetadataProvider, syncManagerProvider, accountManagerProvider, configProvider);
  }

  /**
   * Every field is assigned on each call, so running injection twice on one view model swaps all
   * five references for fresh provider results.
   */
  @Override
  public void injectMembers(FormListViewModel instance) {
    injectDb(instance, dbProvider.get());
    injectDbMetadata(instance, dbMetadataProvider.get());
    injectSyncManager(instance, syncManagerProvider.get());
    injectAccountManager(instance, accountManagerProvider.get());
    injectConfig(instance, configProvider.get());
  }

  /**
   * The setters are public and static so a caller can set one dependency alone; injectDb, for
   * example, leaves the other four fields untouched.
   */
  public static void injectDb(FormListViewModel instance, StorIOSQLite db) {
    instance.db = db;
  }

  public static void injectDbMetadata(FormListViewModel instance, DbMetadataHelper dbMetadata) {
    instance.dbMetadata = dbMetadata;
  }

  public static void injectSyncManager(FormListViewModel instance, SyncManager syncManager) {
    instance.syncManager = syncManager;
  }

  public static void injectAccountManager(FormListViewModel instance,
      AccountManager accountManager) {
    instance.accountManager = accountManager;
  }

  public static void injectConfig(FormListViewModel instance, Config config) {
    instance.config = config;
  }
}
