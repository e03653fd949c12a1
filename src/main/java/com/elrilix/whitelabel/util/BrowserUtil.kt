/*
 * Hands a string to the system as an ACTION_VIEW intent, so whichever app handles that URI opens
 * it.
 */
package com.elrilix.whitelabel.util

import android.content.Context
import android.content.Intent
import android.net.Uri

class BrowserUtil {
    companion object {
        fun openInBrowser(context: Context, data: String) {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(data))
            context.startActivity(browserIntent)
        }
    }
}
