/*
 * Fills seven dependency fields of the main activity from providers passed to the constructor or
 * to create. injectMembers asks each provider for a value and assigns it directly, in the order
 * the fields are declared, so each get call finishes before the next one starts. The static inject
 * methods each perform one of those assignments, letting other code set a single field with a
 * value it already holds. Whatever a provider returns is stored as is, because nothing in this
 * class checks for null.
 */
package com.elrilix.whitelabel;

import com.elrilix.whitelabel.domain.notification.count.CountNotificationUseCase;
import com.elrilix.whitelabel.network.NetworkService;
import com.elrilix.whitelabel.syncmanager.SyncManager;
import com.elrilix.whitelabel.util.AccountManager;
import com.elrilix.whitelabel.util.Environment;
import com.elrilix.whitelabel.util.ViewContainer;
import com.pushtorefresh.storio.sqlite.StorIOSQLite;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<Environment> environmentProvider;

  private final Provider<ViewContainer> viewContainerProvider;

  private final Provider<StorIOSQLite> dbProvider;

  private final Provider<AccountManager> accountManagerProvider;

  private final Provider<NetworkService> networkServiceProvider;

  private final Provider<SyncManager> syncManagerProvider;

  private final Provider<CountNotificationUseCase> countNotificationUseCaseProvider;

  /**
   * Only stores the providers, so no dependency is resolved until injectMembers runs and building
   * the injector touches nothing in the graph.
   */
  public MainActivity_MembersInjector(
      Provider<Environment> environmentProvider,
      Provider<ViewContainer> viewContainerProvider,
      Provider<StorIOSQLite> dbProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<NetworkService> networkServiceProvider,
      Provider<SyncManager> syncManagerProvider,
      Provider<CountNotificationUseCase> countNotificationUseCaseProvider) {
    this.environmentProvider = environmentProvider;
    this.viewContainerProvider = viewContainerProvider;
    this.dbProvider = dbProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.networkServiceProvider = networkServiceProvider;
    this.syncManagerProvider = syncManagerProvider;
    this.countNotificationUseCaseProvider = countNotificationUseCaseProvider;
  }

  /**
   * Static entry point that wraps the constructor, passing the seven providers through in the same
   * positional order.
   */
  public static MembersInjector<MainActivity> create(
      Provider<Environment> environmentProvider,
      Provider<ViewContainer> viewContainerProvider,
      Provider<StorIOSQLite> dbProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<NetworkService> networkServiceProvider,
      Provider<SyncManager> syncManagerProvider,
      Provider<CountNotificationUseCase> countNotificationUseCaseProvider) {
    return new MainActivity_MembersInjector(
        environmentProvider,
        viewContainerProvider,
        dbProvider,
        accountManagerProvider,
        networkServiceProvider,
        syncManagerProvider,
        countNotificationUseCaseProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // A provider that throws stops injection part-way: fields already assigned keep their new
    // values and the remaining ones are left as they were.
    injectEnvironment(instance, environmentProvider.get());
    injectViewContainer(instance, viewContainerProvider.get());
    injectDb(instance, dbProvider.get());
    injectAccountManager(instance, accountManagerProvider.get());
    injectNetworkService(instance, networkServiceProvider.get());
    injectSyncManager(instance, syncManagerProvider.get());
    injectCountNotificationUseCase(instance, countNotificationUseCaseProvider.get());
  }

  /**
   * Each static setter writes one field without any check, so passing null leaves that dependency
   * null; the activity's fields must be non-private for these direct assignments to compile.
   */
  public static void injectEnvironment(MainActivity instance, Environment environment) {
    instance.environment = environment;
  }

  public static void injectViewContainer(MainActivity instance, ViewContainer viewContainer) {
    instance.viewContainer = viewContainer;
  }

  public static void injectDb(MainActivity instance, StorIOSQLite db) {
    instance.db = db;
  }

  public static void injectAccountManager(MainActivity instance, AccountManager accountManager) {
    instance.accountManager = accountManager;
  }

  public static void injectNetworkService(MainActivity instance, NetworkService networkService) {
    instance.networkService = networkService;
  }

  public static void injectSyncManager(MainActivity instance, SyncManager syncManager) {
    instance.syncManager = syncManager;
  }

  public static void injectCountNotificationUseCase(
      MainActivity instance, CountNotificationUseCase countNotificationUseCase) {
    // This is the last field injectMembers sets, so it is the one most likely to stay unset if an
    // earlier provider fails.
    instance.countNotificationUseCase = countNotificationUseCase;
  }
}
