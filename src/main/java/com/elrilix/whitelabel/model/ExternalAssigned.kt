/*
 * Gson shape pairing an assignment id and its raw date_created string with the external_contact
 * entry.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

data class ExternalAssigned(
    @SerializedName("id")
    var id              :Long?,
    @SerializedName("date_created")
    val date            :String,
    @SerializedName("external_contact")
    val user            :ExternalContact
                           )
