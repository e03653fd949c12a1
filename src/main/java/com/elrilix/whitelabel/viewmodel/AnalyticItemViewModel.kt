/*
 * Holds the two styled texts and the fill fraction for an analytics item that is shown as a circle
 * with a footer. The secondary constructor builds both texts from raw values using the span
 * builders in the companion. Those builders chain SpannableBuilder segments, and each segment gets
 * an absolute size in dp, a colour resource and bold style.
 */
package com.elrilix.whitelabel.viewmodel

import android.content.Context
import android.graphics.Typeface
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import androidx.core.content.ContextCompat
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.util.SpannableBuilder
import java.util.Locale

data class AnalyticItemViewModel(
    val circleText: CharSequence,
    val footerText: CharSequence,
    val circlePercent: Float
){
    /**
     * For example, number 12, type "open" and days 7 give the circle text "12" above "OPEN" and
     * the footer "within 7 days".
     */
    constructor(context: Context,  number: Int, type: String, days: Int, circlePercent: Float) : this(generateTitleSpan(number, type, context), generateDaysSpan(days, context), circlePercent)

    companion object {

        fun generateTitleSpan(
            number: Int,
            type: String,
            context: Context
        ): CharSequence {
            // The number is set at 43dp in the count colour, and the upper-cased type goes on a
            // new line at 13dp in the text colour. Locale.US keeps the upper-casing the same
            // whatever the device locale is.
            return SpannableBuilder()
                .addTextSpan(
                    "$number",
                    AbsoluteSizeSpan(43, true),
                    ForegroundColorSpan(ContextCompat.getColor(context, R.color.issueCount)),
                    StyleSpan(Typeface.BOLD)
                )
                .addTextSpan(
                    "\n${type.toUpperCase(Locale.US)}",
                    AbsoluteSizeSpan(13, true),
                    ForegroundColorSpan(ContextCompat.getColor(context, R.color.issueText)),
                    StyleSpan(Typeface.BOLD)
                ).build()
        }

        fun generateDaysSpan(
            days: Int,
            context: Context
        ): CharSequence {
            // All three segments share 13dp bold; only the day count uses the count colour, which
            // matches how the title colours its number.
            return SpannableBuilder()
                .addTextSpan(
                    "within ",
                    AbsoluteSizeSpan(13, true),
                    ForegroundColorSpan(ContextCompat.getColor(context, R.color.issueText)),
                    StyleSpan(Typeface.BOLD)
                )
                .addTextSpan(
                    "$days",
                    AbsoluteSizeSpan(13, true),
                    ForegroundColorSpan(ContextCompat.getColor(context, R.color.issueCount)),
                    StyleSpan(Typeface.BOLD)
                )
                .addTextSpan(
                    " days",
                    AbsoluteSizeSpan(13, true),
                    ForegroundColorSpan(ContextCompat.getColor(context, R.color.issueText)),
                    StyleSpan(Typeface.BOLD)
                ).build()
        }
    }
}
