/*
 * Gives a DeepLinkViewModel its AccountManager: the stored provider is queried in injectMembers,
 * and the result is written into the view model's accountManager field.
 */
package com.elrilix.whitelabel.viewmodel;

import com.elrilix.whitelabel.util.AccountManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DeepLinkViewModel_MembersInjector implements MembersInjector<DeepLinkViewModel> {
  private final Provider<AccountManager> accountManagerProvider;

  public DeepLinkViewModel_MembersInjector(Provider<AccountManager> accountManagerProvider) {
    this.accountManagerProvider = accountManagerProvider;
  }

  public static MembersInjector<DeepLinkViewModel> create(
      Provider<AccountManager> accountManagerProvider) {
    return new DeepLinkViewModel_MembersInjector(accountManagerProvider);
  }

  /**
   * Calling this again on the same instance replaces the field with whatever the provider returns
   * at that moment.
   */
  @Override
  public void injectMembers(DeepLinkViewModel instance) {
    injectAccountManager(instance, accountManagerProvider.get());
  }

  public static void injectAccountManager(DeepLinkViewModel instance,
      AccountManager accountManager) {
    instance.accountManager = accountManager;
  }
}
