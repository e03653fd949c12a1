/*
 * Builds an optional multipart form field from a Double value.
 */
package com.elrilix.whitelabel.network

import okhttp3.MultipartBody

internal object UploadFileAttachmentDoublePartGenerator : (String, Double?) -> MultipartBody.Part? {

    override fun invoke(fieldName: String, doubleValue: Double?): MultipartBody.Part? {
        // A null value yields no part, so the field is left out.
        if (doubleValue == null) return null
        // The value is sent as text, so 1.5 becomes "1.5".
        return MultipartBody.Part.createFormData(fieldName, doubleValue.toString())
    }
}
