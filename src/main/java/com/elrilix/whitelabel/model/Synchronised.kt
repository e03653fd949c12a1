/*
 * Records whether one user, sent as "user", has been synchronised.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

data class Synchronised(
    @SerializedName("user")
    val userId:Long,
    @SerializedName("synchronised")
    var synchronised:Boolean
)
