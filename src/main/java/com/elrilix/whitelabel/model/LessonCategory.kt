/*
 * Lists six lesson categories, each with a display title and a dbValue; Gson reads the same
 * lowercase strings through SerializedName.
 */
package com.elrilix.whitelabel.model

import com.google.gson.annotations.SerializedName

enum class LessonCategory(val title: String, val dbValue: String) {

    @SerializedName ("contract") CONTRACT ("Contract Change", "contract"),
    @SerializedName ("policy")   POLICY ("Policy Change", "policy"),
    @SerializedName ("process")  PROCESS ("Process Change", "process"),
    @SerializedName ("training") TRAINING ("Training Issue", "training"),
    @SerializedName ("procedure") PROCEDURE ("Procedure Issue", "procedure"),
    @SerializedName ("other") OTHER ("Other", "other");

    companion object {
        fun fromDbValue(name: String?) : LessonCategory {
            // Null gives OTHER; any string that matches no dbValue exactly, such as "Policy",
            // throws RuntimeException.
            return if (name == null) LessonCategory.OTHER else values().filter { it.dbValue == name }.firstOrNull()
                ?: throw RuntimeException("Invalid category value: $name")
        }
    }

    /**
     * Printing TRAINING yields "Training Issue".
     */
    override fun toString(): String {
        return title
    }
}
