/*
 * Handles an opened open-issue-count notification by resetting navigation to the main menu.
 */
package com.elrilix.whitelabel.domain.notification.count

import com.elrilix.whitelabel.domain.notification.navigate.NavigateToMainMenuUseCase

class CountNavigateUseCase(private val navigateToMainMenuUseCase: NavigateToMainMenuUseCase) {

    fun run() = navigateToMainMenuUseCase.run()
}
