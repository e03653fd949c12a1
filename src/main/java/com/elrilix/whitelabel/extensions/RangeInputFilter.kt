/*
 * Android input filter that keeps an edit only if the resulting text parses as an integer in [min,
 * max], or could still reach that range as more digits are typed. Any other edit is replaced with
 * nothing. Bounds given in either order are stored in ascending order.
 */
package com.elrilix.whitelabel.extensions

import android.text.InputFilter
import android.text.Spanned

class RangeInputFilter(min: Int, max: Int) : InputFilter {
    private val min: Int
    private val max: Int

    init {
        this.min = if (min <= max) min else max
        this.max = if (min <= max) max else min
    }

    override fun filter(source: CharSequence, start: Int, end: Int,
                        dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        try {
            val sourceStr = source.toString()
            val destStr = dest.toString()
            // Builds the text as it would read after the edit. For example, dest "1" with "5"
            // inserted at position 1 gives "15".
            val sourceDest = destStr.substring(0, dstart) + sourceStr.substring(start, end) + destStr.substring(dend)
            val input = Integer.parseInt(sourceDest)
            if ((input <= max && min <= input) || canReachRange(input)) {
                return null
            }
        } catch (nfe: NumberFormatException) {
        }

        // Rejects the edit, including text that fails to parse. For a pure deletion the empty
        // replacement still lets the deletion happen.
        return ""
    }

    // True when appending digits to a non-negative partial value can still yield a number in range.
    private fun canReachRange(value: Int): Boolean {
        if (value < 0) return false
        var low = value.toLong()
        var high = value.toLong()
        // With min 10, max 99 and value 1, the first pass has high 1 below 10. The next pass has
        // low 10 and high 19, which returns true. Longs keep the multiplications from overflowing
        // Int.
        while (low <= max) {
            if (high >= min) return true
            low *= 10
            high = high * 10 + 9
        }
        return false
    }
}
