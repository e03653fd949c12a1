package com.elrilix.whitelabel.viewmodel

import android.graphics.Color
import com.elrilix.whitelabel.util.Config

enum class Severity(
        val title: String,
        val value: Int,
        val color: Int
) {
    /**
     * Value orders the levels from 1 for LOW to 3 for HIGH; the title comes from Config and is
     * what toString shows.
     */
    LOW(Config.SEVERITY_LOW, 1, Color.parseColor("#669900")),
    MEDIUM(Config.SEVERITY_MEDIUM, 2, Color.parseColor("#ff8800")),
    HIGH(Config.SEVERITY_HIGH, 3, Color.parseColor("#cc0000"));

    /**
     * Uses the title as the display text.
     */
    override fun toString(): String {
        return title
    }

    companion object {

        /**
         * Retrieve the severity level matching the given value.
         */
        fun fromValue(value: Int): Severity {
            // Returns the first level whose value matches; any value outside 1 to 3 falls back to
            // LOW.
            Severity.values()
                    .filter { it.value == value }
                    .forEach { return it }
            return LOW // default
        }

        /**
         * Retrieve the severity level color from a corresponding title.
         *
         * @param value severity title
         * @return (int) color code
         */
        fun colorFromValue(value: String): Int {
            // Matches on the exact configured title; an unknown title gets the LOW color.
            Severity.values()
                    .filter { it.title == value }
                    .forEach { return it.color }
            return LOW.color // default
        }
    }
}
