/*
 * Describes a named category; Gson maps the JSON keys is_active and date_updated onto the
 * interface-required properties.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

data class Category(
        override var _id: Long?,
        override var id: Long?,
        @SerializedName("is_active") override val isActive: Boolean,
        @SerializedName("date_updated") override var updatedAt: ISO8601Date?,
        val name: String
) : ExternalDbModel, ActiveModel, UpdatedAtModel
