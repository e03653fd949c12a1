package com.elrilix.whitelabel.util

import android.content.Context
import android.content.Intent
import com.elrilix.whitelabel.R
import java.util.concurrent.atomic.AtomicInteger

/**
 * This class groups all the keys and values needed to check/process notifications
 */
object NotificationUtil {

    const val TAG: String = "NotificationUtil"

    // static ID counter for notifications and pending intents
    private val notificationId_: AtomicInteger = AtomicInteger(0)
    private val pendingRequestCode_: AtomicInteger = AtomicInteger(0)

    /**
     * Each read increments the counter, so every access yields a new ID starting at 1; read once
     * and keep the value if the same ID is needed twice.
     */
    val notificationId: Int
        get() = notificationId_.incrementAndGet()

    /**
     * Same as notificationId: each read returns the next request code, so PendingIntents never
     * share one within a process run.
     */
    val pendingRequestCode: Int
        get() = pendingRequestCode_.incrementAndGet()

    // This adds support for passive notification through an extra param "type".
    // Notifications of this type have attached extra data to check against
    fun isNotificationIntent(intent: Intent): Boolean {
        // An intent without extras cannot carry a type, so it is never treated as a notification.
        val extra = intent.extras ?: return false
        return extra.containsKey(Key.TYPE)
    }

    /**
     * Values compared against the incoming Key.TYPE extra; spellings differ (underscore vs hyphen)
     * and must match the sender exactly.
     */
    object Type {
        const val ISSUE_CHANGED = "issue_changed"
        const val ISSUE_ASSIGNED = "issue-assigned"
        const val ISSUE_NOT_AVAILABLE = "issue-not-available-now"
        const val ISSUE_PENDING_APPROVAL = "issue-pending-approval"
        const val ISSUE_RESOLVED = "issue-resolved"
        const val OPEN_ISSUE_COUNT = "open-issue-count"
        const val COMPANY_NEWS_TYPE = "company-news"
        const val SUBTEXT = "News"
    }

    /**
     * Extra keys read from incoming notification intents and payloads.
     */
    object Key {
        // incoming notification keys
        const val TYPE = "type"
        const val NEWS_ID = "newsId"
        const val OBJECT = "obj"
        const val ANSWER_TYPE = "answer_type"
        const val ANSWER_ID = "answer_id"
        const val COUNT = "count" // Badge counter for the open issues notification
        const val TITLE = "notificationTitle"
        const val BODY = "notificationBody"
        // For Yes/No compact answer
        const val NO = "no"
    }

    /**
     * Each key is the short string carried under Key.ANSWER_TYPE.
     */
    enum class AnswerType(val key: String) {
        PENDING_REVIEW("pr"), PENDING_APPROVAL("pa"), RESOLVED("cls"),
        YES("yes"), // For Yes/No compact answer
        NO("no") // For Yes/No compact answer, key is same as Key.NO
    }

    // For classifying notifications in the operating system
    object Channel {
        /**
         * Channel IDs are registered with the OS; changing one creates a new channel and leaves
         * user settings on the old one behind.
         */
        object OpenIssuesCounter {
            const val ID = "ccs_open_issues_counter_channel_id"
            fun getName(context: Context): String = context.getString(R.string.open_issues_counter_channel_name)
            fun getDescription(context: Context): String = context.getString(R.string.open_issues_counter_channel_description)
        }
        object CompanyNews {
            const val ID = "ccs_company_news_channel_id"
            fun getName(context: Context): String = context.getString(R.string.company_news_channel_name)
            fun getDescription(context: Context): String = context.getString(R.string.company_news_channel_description)
        }
        object Issue {
            const val ID = "ccs_issue_channel_id"
            fun getName(context: Context): String = context.getString(R.string.issues_channel_name)
            fun getDescription(context: Context): String = context.getString(R.string.issues_channel_description)
        }
    }
}
