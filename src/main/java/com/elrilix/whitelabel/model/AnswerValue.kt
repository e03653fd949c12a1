/*
 * Maps each answer state to a short code, used both in the database and in Gson JSON, and to a
 * display title from Config.
 */
package com.elrilix.whitelabel.model

import com.elrilix.whitelabel.util.Config
import com.google.gson.annotations.SerializedName

enum class AnswerValue(val dbValue: String, val title: String) {
    @SerializedName("n/a")
    NA("n/a", Config.ANSWER_NA),

    @SerializedName("yes")
    YES("yes", Config.ANSWER_YES),

    /**
     * The stored code "no" means a follow-up is required, not a plain negative.
     */
    @SerializedName("no")
    FOLLOW_UP_REQUIRED("no", Config.ANSWER_FOLLOW_UP_REQUIRED),

    @SerializedName("cls")
    ISSUE_RESOLVED("cls", Config.ANSWER_ISSUE_RESOLVED),

    @SerializedName("pr")
    PENDING_REVIEW("pr", Config.ANSWER_PENDING_REVIEW),

    @SerializedName("pa")
    PENDING_APPROVE("pa", Config.ANSWER_PENDING_APPROVE);

    companion object {
        /**
         * Needs an exact match, so an unknown or differently cased code throws RuntimeException
         * instead of returning null.
         */
        fun fromDbValue(value: String): AnswerValue =
            AnswerValue.values().filter { it.dbValue == value }
                .firstOrNull() ?: throw RuntimeException("Invalid answer value: $value")
    }
}
