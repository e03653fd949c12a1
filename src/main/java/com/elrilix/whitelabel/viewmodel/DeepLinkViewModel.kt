/*
 * Checks whether a user is logged in and stores an incoming deep link on the injected
 * AccountManager's deep-link manager, marking that link as active.
 */
package com.elrilix.whitelabel.viewmodel

import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.util.AccountManager
import javax.inject.Inject

class DeepLinkViewModel {

    companion object {
        const val TAG = "DeepLinkVM"
    }

    init {
        DaggerService.appComponent.inject(this)
    }

    @Inject
    lateinit var accountManager: AccountManager

    fun isUserLoggedIn(): Boolean {
        return accountManager.hasUser
    }

    fun saveDeepLink(data: String) {
        // Stores the link first and only then flags it as active.
        accountManager.deepLinkManager.setDeepLink(data)
        accountManager.deepLinkManager.setActiveDeepLink(true)
    }

}
