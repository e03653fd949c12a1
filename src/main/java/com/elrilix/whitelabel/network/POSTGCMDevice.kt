/*
 * Gson request body that registers a device's push registration token, with the application id,
 * app number and FCM message type filled in by default.
 */
package com.elrilix.whitelabel.network

import com.google.gson.annotations.SerializedName

data class POSTGCMDevice(
        @SerializedName("registration_id") val registrationId: String,
        @SerializedName("application_id") val applicationId: String = "8_gcm",
        val app: Int = 8,
        @SerializedName("cloud_message_type") val type: String = "FCM",
        @SerializedName("name") val deviceId: String
)
