/*
 * Pairs a client id with its company, both non-null.
 */
package com.elrilix.whitelabel.model

data class Client(
        val id: Long,
        val company: Company
)
