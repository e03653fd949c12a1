/*
 * Opens the loading screen for the news id found under the bundle's newsId key. If the bundle is
 * null or has no such string, nothing happens.
 */
package com.elrilix.whitelabel.domain.notification.company_news

import android.os.Bundle

import com.elrilix.whitelabel.domain.notification.navigate.NavigateToLoadingUseCase

class CompanyNewsNavigateUseCase(
    private val navigateToLoadingUseCase: NavigateToLoadingUseCase
) {

    fun run(bundle: Bundle?) {
        bundle?.getString("newsId")?.let { newsId ->
            navigateToLoadingUseCase.run(newsId)
        }
    }
}
