/*
 * Fills the application object's sync manager and analytics fields from two providers handed to
 * the constructor or to create. injectMembers takes one value from each provider in turn and
 * writes it straight into the field, so those fields have to be visible from this package.
 */
package com.elrilix.whitelabel;

import com.elrilix.whitelabel.analytics.Analytics;
import com.elrilix.whitelabel.syncmanager.SyncManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class App_MembersInjector implements MembersInjector<App> {
  private final Provider<SyncManager> syncManagerProvider;

  private final Provider<Analytics> analyticsProvider;

  public App_MembersInjector(
      Provider<SyncManager> syncManagerProvider, Provider<Analytics> analyticsProvider) {
    this.syncManagerProvider = syncManagerProvider;
    this.analyticsProvider = analyticsProvider;
  }

  public static MembersInjector<App> create(
      Provider<SyncManager> syncManagerProvider, Provider<Analytics> analyticsProvider) {
    return new App_MembersInjector(syncManagerProvider, analyticsProvider);
  }

  @Override
  public void injectMembers(App instance) {
    // get is called afresh on every injection, and if this call throws, the analytics field below
    // is never assigned.
    injectSyncManager(instance, syncManagerProvider.get());
    injectAnalytics(instance, analyticsProvider.get());
  }

  public static void injectSyncManager(App instance, SyncManager syncManager) {
    instance.syncManager = syncManager;
  }

  public static void injectAnalytics(App instance, Analytics analytics) {
    instance.analytics = analytics;
  }
}
