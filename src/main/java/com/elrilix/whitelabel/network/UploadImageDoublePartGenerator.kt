/*
 * Turns an optional Double into a named multipart form field.
 */
package com.elrilix.whitelabel.network

import okhttp3.MultipartBody

internal object UploadImageDoublePartGenerator : (String, Double?) -> MultipartBody.Part? {

    override fun invoke(fieldName: String, doubleValue: Double?): MultipartBody.Part? {
        // No part is made for null, so the field is not sent.
        if (doubleValue == null) return null
        // The number goes out as its text form, so 2.0 becomes "2.0".
        return MultipartBody.Part.createFormData(fieldName, doubleValue.toString())
    }
}
