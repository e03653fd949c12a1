/*
 * Holds one non-null created flag, matched by its property name since no key is renamed.
 */
package com.elrilix.whitelabel.network

data class ReportAlert(
    val created: Boolean
)
