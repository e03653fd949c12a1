/*
 * Checks for an app update when the view is created, but only while the sync manager reports a
 * connection, and publishes the result through the updates variable. The network call runs on an
 * IO thread and delivers on the main thread, and an Exception from the call is replaced by
 * UpdateInformation(false). The current user's id is also copied into the database metadata
 * helper.
 */
package com.elrilix.whitelabel.viewmodel.update

import android.util.Log
import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.model.UpdateInformation
import com.elrilix.whitelabel.network.NetworkService
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.Variable
import com.elrilix.whitelabel.viewmodel.ViewModel
import javax.inject.Inject
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onError
import rx.schedulers.Schedulers

abstract class CheckUpdatesViewModel(bundle: JvmBundle) : ViewModel(bundle) {
    @Inject lateinit var service: NetworkService
    @Inject lateinit var syncManager: SyncManager
    @Inject lateinit var dbMetadata: DbMetadataHelper

     /**
      * Holds a default UpdateInformation until a check emits, and keeps it when no check runs
      * because the sync manager is not connected.
      */
     val updates = Variable(UpdateInformation())

    override fun onViewCreate() {
        super.onViewCreate()
        // The connection is read once, at view creation; a later reconnect does not start a check.
        if (syncManager.connected.value){
            service.checkForUpdate()
                    .onExceptionResumeNext(Observable.just(UpdateInformation(false)))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onError {
                        Log.d("CheckUpdatesViewModel","onError: $it")
                    }
                    .subscribe { updates.value = it }
        }
        // Runs whether or not a check was started, and is skipped when there is no user.
        syncManager.accountManager.getUser()?.let { dbMetadata.userId = it.id }
    }
}
