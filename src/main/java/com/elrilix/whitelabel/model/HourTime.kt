/*
 * Two-value enum for the morning or afternoon half of a clock time.
 */
package com.elrilix.whitelabel.model

enum class HourTime {
    AM,
    PM
}
