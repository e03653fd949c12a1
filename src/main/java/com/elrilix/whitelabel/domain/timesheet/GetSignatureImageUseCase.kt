/*
 * Fetches a signature image record by id and wraps its url in a new Image marked as a signature.
 * That Image goes to the callback on the main thread, and a failed request gives the callback null
 * instead.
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

class GetSignatureImageUseCase(val service: NetworkService) : GetSignatureImageUseCaseWithResultCallback<Image> {

    override fun getSignatureImage(signatureId: Long, callback: OnUseCaseResult<Image>) {
        // The flag is local to each call, so separate requests do not see each other's failures.
        var failed = false
        service.getImage(signatureId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onError {
                Log.d(GetSignatureImageUseCase::class.java.simpleName, "onError: $it")
                failed = true
                callback.onFinished(null)
            }
            .onErrorReturnNull()
            .subscribe {
                // After a failure this still runs with a null item; the flag skips it, so the
                // callback gets only the null.
                if (failed) return@subscribe
                // Only the owner type and url are filled and every other field stays null. A null
                // response item leaves the url null as well.
                val image = Image(
                    null, null, null, null, null, null, null,
                    ImageOwnerType.SIGNATURE,
                    it?.url,
                    null, null, null, null, null, null, null
                )
                callback.onFinished(image)
            }
    }
}
