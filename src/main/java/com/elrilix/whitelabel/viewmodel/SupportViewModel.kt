/*
 * Drives the support screen. Construction injects dependencies and copies the display title, phone
 * number and email address from config. Two commands, when run, log an analytics tap and then push
 * a dial or email intent onto the inherited intents stream. A separate logout path stops syncing,
 * cancels the system notification, resets the open issues count, clears the device notification
 * token and hands off to the account manager and sync manager.
 */
package com.elrilix.whitelabel.viewmodel

import android.content.Intent
import android.net.Uri
import android.util.Log
import com.elrilix.whitelabel.analytics.Analytics
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.domain.base.OnUseCaseFinished
import com.elrilix.whitelabel.domain.gcm.ClearDeviceGCMTokenUseCase
import com.elrilix.whitelabel.extensions.emailIntent
import com.elrilix.whitelabel.extensions.emailIntentMessage
import com.elrilix.whitelabel.extensions.observableFromBlock
import com.elrilix.whitelabel.network.NetworkService
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.LogOutReason
import com.elrilix.whitelabel.util.NotificationHandler
import com.elrilix.whitelabel.util.ViewCommand
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import javax.inject.Inject

class SupportViewModel(bundle: JvmBundle) : ViewModel(bundle) {
    @Inject lateinit var analytics: Analytics
    @Inject lateinit var config: Config
    @Inject lateinit var accountManager: AccountManager
    @Inject lateinit var notificationHandler: NotificationHandler
    @Inject lateinit var db: StorIOSQLite
    @Inject lateinit var syncManager: SyncManager
    @Inject lateinit var service: NetworkService

    override var title = "Support"
    /**
     * Assigned in init, while the command lambdas read these only when they execute, which is
     * after construction, so both lateinit fields are set by then.
     */
    private lateinit var phoneNumber: String
    private lateinit var emailAddress: String

    /**
     * Produces an ACTION_DIAL intent to call the company.
     */
    val callCommand = ViewCommand<Unit> {
        // The tap is recorded when the command runs, before the returned observable does its work.
        analytics.eventTapCall()

        // dial the company support phone number
        return@ViewCommand observableFromBlock {
            // A tel URI with ACTION_DIAL opens the dialer with the number filled in rather than
            // placing the call.
            val uri = Uri.fromParts("tel", phoneNumber, null)
            Intent(Intent.ACTION_DIAL, uri).let { intent ->
                intents.onNext(
                        IntentMessage(intent, "Call For Company Support", phoneNumber)
                )
            }
        }
    }

    /**
     * Produces an email intent addressed to company support.
     */
    val sendEmailCommand = ViewCommand<Unit> {
        analytics.eventTapSendEmail()

        return@ViewCommand observableFromBlock {
            emailIntent("Support Request", "").let { intent ->
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailAddress))
                intents.onNext(emailIntentMessage(intent))
            }
        }
    }

    init {
        // Injection has to come first because config is read on the following lines.
        DaggerService.appComponent.inject(this)

        // Set the display title and company contact information.
        title = config.supportDisplay
        phoneNumber = config.supportPhoneNumber
        emailAddress = config.supportEmailAddress
    }

    /**
     * The sync helper and system notification are stopped first, then token clearing starts, then
     * the sync manager is told. The account logout happens only in the use case callback, so
     * whether it comes before or after syncManager.onLogout depends on when run calls onFinished.
     */
    fun onLogout() {
        // Stop sync helper
        syncManager.syncHelper.stop()

        // Cancel ongoing system notification
        notificationHandler.cancelSystemNotification()

        clearNotificationToken()
        refreshSyncManager()
    }

    private fun refreshSyncManager() {
        syncManager.onLogout()
    }

    /**
     * Resets the open issues count and clears the device notification token,
     * logging the user out once that has finished.
     */
    private fun clearNotificationToken() {
        Log.d("CCSFirebaseService", "clearNotificationToken")
        // The count is zeroed before the use case runs, so it is reset even if onFinished is never
        // reached.
        accountManager.notificationManager.openIssuesCount = 0

        // use case to clear the device GCM token
        val clearDeviceGCMTokenUseCase = ClearDeviceGCMTokenUseCase(accountManager.notificationManager, service)

        clearDeviceGCMTokenUseCase.run(object: OnUseCaseFinished {
            override fun onFinished() {
                accountManager.logOut(LogOutReason.MANUAL)
            }
        })
    }

    // Factory.
    companion object {
        fun create() = SupportViewModel(JvmBundle())
    }
}
