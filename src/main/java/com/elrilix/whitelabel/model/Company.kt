package com.elrilix.whitelabel.model

/**
 * The company a client belongs to, nested in the user's client.
 */
data class Company(
    val id: Long?,
    val name: String?
)
