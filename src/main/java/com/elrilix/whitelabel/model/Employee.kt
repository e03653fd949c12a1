/*
 * Employee record read through Gson, with the is_active and date_updated JSON keys mapped to the
 * shared active and updated-at model properties.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

/**
 * _id, id and updatedAt are nullable and mutable, while name and email are fixed once built.
 */
data class Employee (
    override var _id                                :Long?,
    override var id                                 :Long?,
    @SerializedName("is_active")
    override val isActive                           :Boolean,
    @SerializedName("date_updated")
    override var updatedAt                            :ISO8601Date?,

    val name                                        :String,
    val email                                       :String
                   ) : ExternalDbModel, ActiveModel, UpdatedAtModel
