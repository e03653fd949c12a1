/*
 * Replaces the router's back stack with a loading screen. The loading view model is created either
 * plain or with a news id passed to it.
 */
package com.elrilix.whitelabel.domain.notification.navigate

import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.elrilix.whitelabel.controller.LoadingController
import com.elrilix.whitelabel.viewmodel.LoadingViewModel

class NavigateToLoadingUseCase(private val router: Router) {

    fun run() =
        router.setRoot(RouterTransaction.with(LoadingController(LoadingViewModel.create())))

    fun run(newsId: String) =
        router.setRoot(
            RouterTransaction.with(LoadingController(LoadingViewModel.create(newsId)))
        )
}
