/*
 * Holds the text of the detail key from a JSON reply.
 */
package com.elrilix.whitelabel.network

import com.google.gson.annotations.SerializedName

data class DELETEGCMDevice(@SerializedName("detail") val detail: String)
