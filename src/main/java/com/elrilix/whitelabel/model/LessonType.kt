/*
 * Maps each lesson type to a display title, which toString returns, and a stored value; Gson reads
 * and writes the same lowercase strings.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

enum class LessonType(val title: String, val dbValue: String) {
    @SerializedName("self")
    SELF("Self", "self"),
    @SerializedName("project")
    PROJECT("Project", "project"),
    @SerializedName("client")
    CLIENT("Client", "client"),
    @SerializedName("company")
    COMPANY("Company", "company"),
    /**
     * INDUSTRY is stored and serialized as "application", not "industry".
     */
    @SerializedName("application")
    INDUSTRY("Industry", "application");

    override fun toString() = title

    companion object {
        /**
         * A null value yields SELF. A value matching no dbValue, including one that differs only
         * in case, throws RuntimeException.
         */
        fun fromDbValue(value: String?): LessonType {
            if (value == null) return SELF
            return LessonType.values().firstOrNull {
                it.dbValue == value
            } ?: throw RuntimeException("Invalid lesson type value: $value")
        }
    }
}
