/*
 * Contract for uploading a signature file and reporting a typed result to a callback.
 */
package com.elrilix.whitelabel.domain.timesheet

import com.elrilix.whitelabel.domain.base.OnUseCaseResult

interface UploadSignatureImageUseCaseWithResultCallback<T> {

    fun uploadSignatureImage(fileUrl: String,callback: OnUseCaseResult<T>)

}
