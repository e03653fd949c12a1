/*
 * Carries one labor line for a ticket, where number and rate are required and hours may be null.
 */
package com.elrilix.whitelabel.model

data class TimeAndMaterialForTicketData(
        val labor: String,
        val number: Float,
        val hours: Float?,
        val rate: Float
)
