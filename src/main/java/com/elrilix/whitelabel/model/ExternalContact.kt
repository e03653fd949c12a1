/*
 * Gson model of an external contact, mapping snake_case name, update-time and company keys to
 * camelCase properties.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

/**
 * id and client default to -1, while firstName and lastName have no default and must be passed.
 */
data class ExternalContact(
    var id                  :Long       = -1,
    var email               :String?    = null,
    var client              :Long?      = -1,
    @SerializedName("first_name")
    var firstName           :String?,
    @SerializedName("last_name")
    var lastName            :String?,
    @SerializedName("date_updated")
    val updatedAt           :String?    = null,
    @SerializedName("company_name")
    var company             :String?    = null


                      )
