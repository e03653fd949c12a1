/*
 * Immutable record of one material line: a description, a fractional amount and an integer rate.
 */
package com.elrilix.whitelabel.model

data class MaterialForTicketData (
    val description: String,
    val number: Float,
    val rate: Int
)
