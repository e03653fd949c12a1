/*
 * Request body carrying a client timestamp under the JSON key client_time.
 */
package com.elrilix.whitelabel.network

import com.elrilix.whitelabel.model.ISO8601Date
import com.google.gson.annotations.SerializedName

data class POSTServerTimeBody(@SerializedName("client_time") val clientTime: ISO8601Date)
