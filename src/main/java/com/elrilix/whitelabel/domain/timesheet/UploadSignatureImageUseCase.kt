/*
 * Uploads a signature picture through the network service and returns the server's id for it. An
 * Image carrying only the file path and the SIGNATURE owner type is sent on the io scheduler. The
 * result is observed on the Android main thread, and the callback gets the returned image's id, or
 * null when the upload fails.
 */
package com.elrilix.whitelabel.domain.timesheet

import android.util.Log
import com.elrilix.whitelabel.domain.base.OnUseCaseResult
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.network.NetworkService
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onError
import rx.lang.kotlin.onErrorReturnNull
import rx.schedulers.Schedulers

class UploadSignatureImageUseCase(
        val service: NetworkService
) : UploadSignatureImageUseCaseWithResultCallback<Long> {
    override fun uploadSignatureImage(fileUrl: String, callback: OnUseCaseResult<Long>) {
        // Only filename and ownerType are set, and filename holds the fileUrl argument as given.
        var image = Image(
                _id = null, id = null, dirtyAt = null, isVisible = null, user = null, externalContact = null,
                ownerId = null, url = null, lat = null, lng = null, locationRadius = null, locationAge = null, uploadedAt = null,
                filename = fileUrl,
                ownerType = ImageOwnerType.SIGNATURE
        )

        service.uploadImage(image)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onError {
                    // On error this only logs; onErrorReturnNull then emits null, so subscribe
                    // reports null once.
                    Log.d(UploadSignatureImageUseCase::class.java.simpleName,"onError: " + it)
                }.onErrorReturnNull().subscribe { data ->
                    callback.onFinished(data?.id)
                }
    }
}
