/*
 * Joins text pieces into one SpannableString and applies each piece's spans only to that piece's
 * range. build works in two passes: it first appends the text and records each start offset, then
 * creates the string and sets the spans.
 */
package com.elrilix.whitelabel.util

import android.text.ParcelableSpan
import android.text.SpannableString
import android.text.Spanned

class SpannableBuilder {

    private val textSpans = ArrayList<TextSpan>()

    fun addTextSpan(text: String, vararg spans: ParcelableSpan) = apply {
        textSpans += TextSpan(text, spans)
    }

    fun build(): SpannableString {

        val stringBuilder = StringBuilder()
        // For example, "ab" then "cde" get start offsets 0 and 2, so their spans cover 0–2 and
        // 2–5.
        textSpans.forEach { span ->
            span.startIndex = stringBuilder.length
            stringBuilder.append(span.text)
        }

        val spannableString = SpannableString(stringBuilder)

        textSpans.forEach { span ->
            span.spans.forEach {
                // With INCLUSIVE_INCLUSIVE, text inserted later at either edge of a piece takes on
                // that piece's spans.
                spannableString.setSpan(it, span.startIndex, span.startIndex + span.text.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }
        }
        return spannableString
    }

    private inner class TextSpan(internal var text: String, internal var spans: Array<out ParcelableSpan>) {
        internal var startIndex: Int = 0
    }

}
