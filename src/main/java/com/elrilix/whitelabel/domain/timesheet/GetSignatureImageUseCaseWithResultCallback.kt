/*
 * Contract for loading a signature image by id into a callback.
 */
package com.elrilix.whitelabel.domain.timesheet

import com.elrilix.whitelabel.domain.base.OnUseCaseResult

interface GetSignatureImageUseCaseWithResultCallback<T> {
    fun getSignatureImage(signatureId: Long, callback: OnUseCaseResult<T>)
}
