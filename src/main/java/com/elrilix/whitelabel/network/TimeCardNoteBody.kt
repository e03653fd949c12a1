/*
 * Gson payload that attaches a note to a named field of one time card, tagged with an application
 * id.
 */
package com.elrilix.whitelabel.network

import com.google.gson.annotations.SerializedName

/**
 * Only appId is non-null and is sent as application; the other keys use their property names.
 */
data class TimeCardNoteBody(val id: Long?,
                            val timecard: Long?,
                            val field: String?,
                            val note: String?,
                            @SerializedName("application")
                            val appId: Long
)
