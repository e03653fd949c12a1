package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

/**
 * Answer to a push device registration. A registration counts as done only when the server sent
 * its creation date; the no-argument form stands for a failed call.
 */
data class DeviceRegistrationResponse(
    @SerializedName("date_created") val dateCreated: ISO8601Date? = null
)
