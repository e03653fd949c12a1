/*
 * Builds an ACTION_SEND email intent with a subject and body. It wraps intents in an IntentMessage
 * with an error title and message, whose defaults describe a device without email clients.
 */
package com.elrilix.whitelabel.extensions

import android.content.Intent
import com.elrilix.whitelabel.viewmodel.IntentMessage
import com.elrilix.whitelabel.viewmodel.ViewModel

fun ViewModel.emailIntent(subject: String, body: String): Intent =
    Intent(Intent.ACTION_SEND).apply {
        // The RFC 822 MIME type limits matching apps to those handling email messages.
        type = "message/rfc822"
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, body)
    }

fun ViewModel.emailIntentMessage(subject: String, body: String): IntentMessage =
    emailIntentMessage(emailIntent(subject, body))

fun ViewModel.emailIntentMessage(
    intent: Intent,
    errorTitle: String = "Can't send email",
    errorMessage: String = "It appears there are no email clients installed."
): IntentMessage =
    IntentMessage(intent, errorTitle, errorMessage)
