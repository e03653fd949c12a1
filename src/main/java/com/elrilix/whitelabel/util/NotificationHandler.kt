/*
 * Builds and posts local notifications that open MainActivity with the given extras. Both public
 * builders follow the same path. They pick an id, log the data, create the channel on Android O
 * and later, build a NotificationCompat notification and pass it to sendNotification. Below
 * Android O, the launcher badge is handled through ShortcutBadger instead: it is reset to 0, then
 * set to count when one is given. cancelSystemNotification clears the app's notifications and,
 * below O, the badge.
 */
package com.elrilix.whitelabel.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.elrilix.whitelabel.MainActivity
import com.elrilix.whitelabel.R
import javax.inject.Inject
import me.leolin.shortcutbadger.ShortcutBadger

class NotificationHandler @Inject constructor(private val context: Context) {

    fun createAndSendSimpleNotification(
        title: String,
        body: String,
        extras: Map<String, String>,
        channelId: String,
        count: Int? = null,
        singleNotificationId: Int? = null
    ) {
        // A fixed singleNotificationId lets a later call with the same id replace the posted
        // notification. Otherwise the id comes from NotificationUtil.notificationId.
        val notificationId = singleNotificationId ?: NotificationUtil.notificationId
        logNotificationData(title, body, extras, channelId, notificationId)
        // On Android O and later, a notification posted to a channel that does not exist is not
        // shown. A channel id not handled in initChannelById creates no channel.
        initChannelById(channelId)

        // BigTextStyle repeats body, so the expanded notification shows the full text instead of a
        // single truncated line.
        val builder = NotificationCompat.Builder(context, channelId)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.mipmap.ic_launcher_notification)
            .setColor(ContextCompat.getColor(context, R.color.colorAccent))
            .setContentIntent(getPendingIntent(extras))
            .setAutoCancel(true)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))

        // count feeds both setNumber here and, below Android O, the ShortcutBadger badge in
        // sendNotification.
        if (count != null) {
            builder.setNumber(count)
            builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
        }

        sendNotification(builder, notificationId, count)
    }

    fun createAndSendCustomNotification(
        title: String,
        extras: Map<String, String>,
        channelId: String,
        count: Int? = null,
        singleNotificationId: Int? = null,
        subText: String? = null
    ) {
        val notificationId = singleNotificationId ?: NotificationUtil.notificationId
        // This style has no body text, so null is logged in its place.
        logNotificationData(title, null, extras, channelId, notificationId)

        initChannelById(channelId)

        // The title view of the custom layout is the only content set. subText appears in the
        // header supplied by DecoratedCustomViewStyle.
        val customTextView = RemoteViews(context.packageName, R.layout.custom_news_notification)
        customTextView.setTextViewText(R.id.custom_notification_title, title)

        val builder = NotificationCompat.Builder(context, channelId)
            .setSubText(subText)
            .setSmallIcon(R.mipmap.ic_launcher_notification)
            .setColor(ContextCompat.getColor(context, R.color.colorAccent))
            .setContentIntent(getPendingIntent(extras))
            .setAutoCancel(true)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(customTextView)

        if (count != null) {
            builder.setNumber(count)
            builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
        }

        sendNotification(builder, notificationId, count)
    }

    private fun sendNotification(builder: NotificationCompat.Builder, notificationId: Int, count: Int? = null) {
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(notificationId, builder.build())
        // Below O the badge is reset on every post and set to count only when one is given. For
        // example, a post with count 3 shows 3, and a following post without count leaves the
        // badge at 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            cancelLibraryBadgeNotifications()
            if (count != null) {
                showLibraryBadgeNotifications(count)
            }
        }
    }

    /**
     * Every entry of extras becomes an Intent extra under the same key, so MainActivity receives
     * them when the notification is tapped.
     */
    private fun getPendingIntent(extras: Map<String, String>): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        for (key in extras.keys) {
            intent.putExtra(key, extras[key])
        }
        // Android S and later require an explicit mutability flag, so FLAG_IMMUTABLE is added
        // there. FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the new extras.
        // The request code comes from NotificationUtil.pendingRequestCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                context,
                NotificationUtil.pendingRequestCode,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
           PendingIntent.getActivity(
                context,
                NotificationUtil.pendingRequestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }

    /**
     * Removes every notification this app has posted, including ones not created through this
     * class.
     */
    fun cancelSystemNotification() {
        Log.d(TAG, "notificationManager cancelAll:")

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        notificationManager.cancelAll()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            cancelLibraryBadgeNotifications()
        }
    }

    private fun cancelLibraryBadgeNotifications() {
        Log.d(TAG, "try to cancelLibraryBadgeNotifications:")
        // Applying 0 clears the launcher badge. On launchers that ShortcutBadger does not support,
        // nothing changes.
        if (ShortcutBadger.isBadgeCounterSupported(context)) {
            Log.d(TAG, "ShortcutBadger supported: show notification: \$0")
            ShortcutBadger.applyCount(context, 0)
        } else {
            Log.d(TAG, "ShortcutBadger not supported")
        }
    }

    private fun showLibraryBadgeNotifications(openIssueCount: Int) {
        if (ShortcutBadger.isBadgeCounterSupported(context)) {
            Log.d(TAG, "ShortcutBadger supported: show notification: $openIssueCount")
            ShortcutBadger.applyCount(context, openIssueCount)
        } else {
            Log.d(TAG, "ShortcutBadger not supported")
        }
    }

    /**
     * Issue notifications are kept out of the system badge, and OpenIssuesCounter posts without
     * sound or vibration. Channels are created again on every post. Channel ids outside these
     * three cases are skipped.
     */
    private fun initChannelById(channelId: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            when (channelId) {
                NotificationUtil.Channel.Issue.ID -> {
                    initChannel(
                        channelId,
                        NotificationUtil.Channel.Issue.getName(context),
                        NotificationUtil.Channel.Issue.getDescription(context),
                        NotificationManager.IMPORTANCE_DEFAULT,
                        silent = false,
                        ignoreInBadgesCounter = true
                    )
                }
                NotificationUtil.Channel.CompanyNews.ID -> {
                    initChannel(
                        channelId,
                        NotificationUtil.Channel.CompanyNews.getName(context),
                        NotificationUtil.Channel.CompanyNews.getDescription(context),
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                }
                NotificationUtil.Channel.OpenIssuesCounter.ID -> {
                    initChannel(
                        channelId,
                        NotificationUtil.Channel.OpenIssuesCounter.getName(context),
                        NotificationUtil.Channel.OpenIssuesCounter.getDescription(context),
                        NotificationManager.IMPORTANCE_DEFAULT,
                        silent = true
                    )
                }
            }
        }
    }

    private fun initChannel(
        id: String,
        name: String,
        description: String,
        importance: Int,
        silent: Boolean = false,
        ignoreInBadgesCounter: Boolean? = null
    ) {
        // NotificationChannel exists only from Android O, so the check is repeated here for any
        // direct call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(id, name, importance)
            channel.description = description

            if (silent) {
                channel.enableVibration(false)
                // A null sound with null attributes makes the channel play no sound.
                channel.setSound(null, null)
            }

            // Only true turns the badge off. Both null and false keep the platform default.
            if (ignoreInBadgesCounter == true) {
                channel.setShowBadge(false)
            }

            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Writes one debug log entry that lists the notification's fields, one per line.
     */
    private fun logNotificationData(
        title: String?,
        body: String?,
        extras: Map<String, String>,
        channelId: String,
        notificationId: Int
    ) {
        val message = StringBuilder()
            .append("Create new notification \n")
            .append(title?.let { "title - $it \n" })
            .append(body?.let { "body - $it \n" })
            .append("extras - $extras \n")
            .append("channelId - $channelId \n")
            .append("notificationId - $notificationId \n")
            .toString()

        Log.d(TAG, message)
    }

    companion object {
        private const val TAG = "NotificationHandler"
    }
}
